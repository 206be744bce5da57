/*
 * Moves cookies between the platform WebView CookieManager and Apache BasicClientCookie objects.
 * findCookies turns each host into an http URL with toHttpUrl, reads that URL's cookies through
 * getCookies and keeps the first one with the requested name. setCookies writes such a
 * host-to-cookie map back, serializing each cookie with cookieToString. Each CookieSyncManager
 * sync in these methods is followed by a 100 ms sleep, so they block the calling thread.
 */
package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Cookieに関するUtilクラスです。
 */
public class CookieUtils {

    /**
     * 取り出し可能な形式のCookieをCookieManagerにセットします。
     */
    public static void setCookies(Context context, HashMap<String, BasicClientCookie> cookies) {

        Iterator<Map.Entry<String, BasicClientCookie>> iterator = cookies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BasicClientCookie> elem = iterator.next();

            String host = elem.getKey();
            Cookie cookie = elem.getValue();
            setCookie2(context, host, cookie);
        }
    }

    public static void setCookie2(Context context, String uri, Cookie cookie) {
        // Syncs before writing and syncs again afterwards, sleeping 100 ms each time, so each call
        // blocks for at least about 200 ms.
        syncCookies(context);
        CookieManager manager = CookieManager.getInstance();
        String value = cookieToString(cookie);
        manager.setCookie(uri, value);
        startCookieSync();
    }

    public static String cookieToString(Cookie cookie) {
        // Builds a Set-Cookie style value: a cookie named sid with value abc, path / and domain
        // .example.com becomes "sid=abc;Path=/;Domain=.example.com". Expiry and secure flags are
        // not written, and an empty path or domain is left out.
        StringBuilder sb = new StringBuilder();
        sb.append(cookie.getName());
        sb.append('=');
        String value = cookie.getValue();
        sb.append(value);
        String path = cookie.getPath();
        if (!TextUtils.isEmpty(path)) {
            sb.append(";Path=").append(path);
        }
        String domain = cookie.getDomain();
        if (!TextUtils.isEmpty(domain)) {
            sb.append(";Domain=").append(domain);
        }
        return sb.toString();
    }

    /**
     * .{domain}などの有効なhttpリクエストURLに囲わないドメインはnullやExcptionの餌食なので予め弾いておく。
     */
    public static String toHttpUrl(String host) {
        // Null or empty input gives "" rather than a URL.
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        if (host.startsWith(".")) {
            final String domain = host.substring(1);
            host = "http://" + domain;
        } else {
            host = "http://" + host;
        }
        return host;
    }

    /**
     * 指定したdomainに対して有効なcookie一覧を取得する。
     */
    public static List<BasicClientCookie> getCookies(Context context, String host) {

        // とりあえずCookieManagerに最新のレコードを読み込ませる。
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();
        SystemClock.sleep(100);

        // getCookie returns one header-style string such as "a=1; b=x=y", or null when nothing
        // matches.
        String cookies = CookieManager.getInstance().getCookie(host);

        String domain = Uri.parse(host).getHost();
        List<BasicClientCookie> ret = new ArrayList<BasicClientCookie>();

        if (cookies != null) {
            String[] split = cookies.split(";");
            if (split != null) {
                for (int i = 0; i < split.length; i++) {
                    // Splitting with a limit of 2 keeps any further '=' in the value, so "b=x=y"
                    // gives name b and value "x=y"; pieces with no '=' are dropped.
                    String[] str = split[i].trim().split("=", 2);
                    if (str != null && str.length == 2) {
                        BasicClientCookie cookie = new BasicClientCookie(
                                str[0], str[1]);
                        // The header string carries no attributes, so every cookie gets the URL's
                        // host as its domain and "/" as its path.
                        cookie.setDomain(domain);
                        cookie.setPath("/");
                        ret.add(cookie);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 有効なCookieを全て削除する。
     */
    public static void clearCookies(Context context) {
        syncCookies(context);
        CookieManager manager = CookieManager.getInstance();
        manager.removeAllCookie();
        startCookieSync();
    }

    /**
     * hostの一覧から、指定したnameを含むCookieを取り出す。
     */
    public static HashMap<String, BasicClientCookie> findCookies(Context context, List<String> hosts, String name) {
        HashMap<String, BasicClientCookie> cookies = new HashMap<String, BasicClientCookie>();
        for (String host : hosts) {
            // The normalized URL is both the CookieManager lookup key and the key in the result
            // map.
            host = toHttpUrl(host);

            List<BasicClientCookie> list = getCookies(context, host);
            for (BasicClientCookie cookie : list) {
                // Only the first cookie with that name is kept per host; if two hosts normalize to
                // the same URL, the later one overwrites the entry.
                if (name.equals(cookie.getName())) {
                    cookies.put(host, cookie);
                    break;
                }
            }
        }
        return cookies;
    }

    @SuppressWarnings("deprecation")
    private static void syncCookies(Context context) {
        // createInstance must run before CookieSyncManager.getInstance can be used;
        // startCookieSync depends on this, and both setCookie2 and clearCookies call this method
        // first.
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();
        SystemClock.sleep(100);
    }

    @SuppressWarnings("deprecation")
    private static void startCookieSync() {
        CookieSyncManager manager = CookieSyncManager.getInstance();
        manager.sync();
        SystemClock.sleep(100);
        manager.startSync();
    }
}
