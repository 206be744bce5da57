/*
 * Wraps a WebView load failure as SDK error 1001, folding its code, description and URL into one
 * message.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * WebViewでのページ読み込みエラー (1001)。
 */
public class WebViewErrorException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    public WebViewErrorException(int errorCode, String description, String failingUrl) {
        // E.g. -6, timeout and a null URL give WebView error -6: timeout (null).
        super(1001, "WebView error " + errorCode + ": " + description + " (" + failingUrl + ")");
    }
}
