/*
 * Runnable that gives the AuthRequest a new WebView on its context, sets the SDK user agent and
 * the request's WebViewClient, and loads the given HTML with the base URL. Every run replaces
 * host.webView, so the client receives the events of the new page.
 */
package com.solvoria.android.sdk.common;

import android.webkit.WebView;

class WebViewLoadDataTask implements Runnable {

    final AuthRequest host;
    final String baseUrl;
    final String htmlData;

    WebViewLoadDataTask(AuthRequest host, String baseUrl, String htmlData) {
        this.host = host;
        this.baseUrl = baseUrl;
        this.htmlData = htmlData;
    }

    @Override
    public void run() {
        host.webView = new WebView(host.context);

        // UA
        WebViewUtils.setUserAgent(host.webView, Solvoria.getUserAgent());

        // Web Client
        host.webView.setWebViewClient(host.webViewClient);

        // Load HTML Data
        host.webView.loadDataWithBaseURL(baseUrl, htmlData, "text/html", "UTF-8", null);
    }
}
