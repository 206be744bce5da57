/*
 * Routes java.net cookie handling to the WebView's cookie store: put records Set-Cookie headers
 * from responses into android.webkit.CookieManager, and get reads that store back as a Cookie
 * request header. Both methods are overridden, so neither consults the superclass's own store.
 */
package com.solvoria.android.sdk.common.http;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HttpURLConnection のCookieを android.webkit.CookieManager に保存・参照し、WebViewとCookieを共有します。
 */
class WebkitCookieManagerProxy extends CookieManager {

    private static final String SET_COOKIE = "Set-Cookie";

    private static final String SET_COOKIE2 = "Set-Cookie2";

    private static final String COOKIE = "Cookie";

    WebkitCookieManagerProxy() {
        super(null, CookiePolicy.ACCEPT_ALL);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // Missing input is ignored here, while get rejects it with an exception.
        if (uri == null || responseHeaders == null) {
            return;
        }
        final String url = uri.toString();
        final android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            final String key = entry.getKey();
            // HttpURLConnection puts the status line under a null key, so null keys are skipped;
            // only Set-Cookie and Set-Cookie2, in any letter case, pass.
            if (key == null || entry.getValue() == null
                    || !(SET_COOKIE.equalsIgnoreCase(key) || SET_COOKIE2.equalsIgnoreCase(key))) {
                continue;
            }
            for (String value : entry.getValue()) {
                // Each header value is stored against the full request URI string.
                cookieManager.setCookie(url, value);
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders)
            throws IOException {
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        // The result is empty when WebView has no cookie for the URI, otherwise a single Cookie
        // header holding its cookie string.
        final Map<String, List<String>> cookieHeaders = new HashMap<String, List<String>>();
        final String cookie = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
        if (cookie != null) {
            cookieHeaders.put(COOKIE, Collections.singletonList(cookie));
        }
        return cookieHeaders;
    }
}
