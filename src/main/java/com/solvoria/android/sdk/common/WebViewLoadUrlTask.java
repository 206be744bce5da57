/*
 * Runnable that gives the AuthRequest a new WebView with the SDK user agent and the request's
 * WebViewClient, then loads the URL. Every run replaces host.webView.
 */
package com.solvoria.android.sdk.common;

import android.webkit.WebView;

class WebViewLoadUrlTask implements Runnable {

    final AuthRequest host;
    final String url;

    WebViewLoadUrlTask(AuthRequest host, String url) {
        this.host = host;
        this.url = url;
    }

    @Override
    public void run() {
        host.webView = new WebView(host.context);

        // UA
        WebViewUtils.setUserAgent(host.webView, Solvoria.getUserAgent());

        // Web Client
        host.webView.setWebViewClient(host.webViewClient);

        // Load URL
        host.webView.loadUrl(url);
    }
}
