package com.solvoria.android.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A request run in a WebView that is never shown (the logout pages). The WebView is made and
 * loaded on the main thread by WebViewLoadUrlTask / WebViewLoadDataTask.
 */
class AuthRequest {

    final Context context;
    final WebViewClient webViewClient;
    WebView webView;

    AuthRequest(Context context, WebViewClient webViewClient) {
        this.context = context;
        this.webViewClient = webViewClient;
    }

    void loadUrl(String url) {
        new Handler(Looper.getMainLooper()).post(new WebViewLoadUrlTask(this, url));
    }

    void loadHtml(String baseUrl, String html) {
        new Handler(Looper.getMainLooper()).post(new WebViewLoadDataTask(this, baseUrl, html));
    }
}
