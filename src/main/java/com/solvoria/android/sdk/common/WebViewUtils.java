/*
 * Sets a WebView's user agent and, through WebViewUtil, turns off password saving on older
 * WebViews, the same two settings WebDialog.Builder applies.
 */
package com.solvoria.android.sdk.common;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.util.WebViewUtil;

final class WebViewUtils {

    private WebViewUtils() {
    }

    static void setUserAgent(WebView webView, String userAgent) {
        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(userAgent);
        WebViewUtil.disableSavePasswordOnLegacyWebView(settings);
    }
}
