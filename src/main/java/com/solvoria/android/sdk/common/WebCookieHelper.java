/*
 * Reads and writes WebView cookies through CookieManager for the login flow: the ticket cookie,
 * the login-state cookies, the tstate cookie and the DSSO cookies. Each writer creates the
 * CookieSyncManager if needed and sets the cookies. It then calls sync, blocks the calling thread
 * for 100 ms, and calls startSync. DSSO cookies are read back by splitting CookieManager's header
 * string into BasicClientCookie objects, with a fixed domain and path. syncPCookies clears every
 * cookie but keeps cookies named "P" on the listed domains.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.CookieUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
final class WebCookieHelper {

    public static final String TAG = WebCookieHelper.class.getSimpleName();

    private WebCookieHelper() {
        // no-op
    }

    public static void clearTicketCookie(Context context) {
        // Clearing means writing an empty value, not removing the cookie.
        setTicketCookie(context, "");
    }

    public static void setTicketCookie(Context context, String ticket) {
        // createInstance comes before getInstance in every writer, so the sync manager exists
        // before it is used.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        // Builds "NAME=value;Domain=domain;Path=/" and sets it against the auth server URL.
        cookieManager.setCookie(Constants.DAUTH_SERVER_URL,
                Constants.TICKET_COOKIE_NAME + "=" + ticket + ";Domain=" + Constants.USER_AMEBA_DOMAIN + ";Path=/");
        AmLog.d(TAG, "domain : %s, ticket : %s", Constants.TICKET_COOKIE_NAME,
                TextUtils.isEmpty(ticket) ? "" : "****");
        cookieSyncManager.sync();
        // The calling thread sleeps 100 ms between sync and startSync, so this method must not run
        // where blocking is not allowed.
        SystemClock.sleep(100);
        cookieSyncManager.startSync();
    }

    public static void clearLoginCookies(Context context) {
        // Empties both login cookies, "_login_sig" and "N".
        setLoginCookies(context, "", "");
    }

    /**
     * ログイン状態を表す Constants.AMEBA_DOMAIN ドメインの cookie を設定する
     */
    private static void setLoginCookies(Context context, String loginSig, String n) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        cookieManager.setCookie(Constants.AMEBA_DOMAIN,
                "_login_sig=" + loginSig + ";Domain=" + Constants.AMEBA_DOMAIN + ";");
        cookieManager.setCookie(Constants.AMEBA_DOMAIN,
                "N=" + n + ";Domain=" + Constants.AMEBA_DOMAIN + ";");
        cookieSyncManager.sync();
        SystemClock.sleep(100);
        cookieSyncManager.startSync();
    }

    public static void clearDauthCookies(Context context) {
        // tstate=""
        if (Config.IS_DEBUG) {
            logDauthCookies();
            setDauthCookie(context, "");
            logDauthCookies();
        } else {
            setDauthCookie(context, "");
        }
    }

    private static void setDauthCookie(Context context, String tstate) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        // Only tstate is set; no Domain or Path attributes are added.
        cookieManager.setCookie(Constants.DAUTH_SERVER_DOMAIN, "tstate=" + tstate);
        cookieSyncManager.sync();
        SystemClock.sleep(100);
        cookieSyncManager.startSync();
    }

    private static void logDauthCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        AmLog.d(TAG, "logDauthCookies cookie = %s", cookieManager.getCookie(Constants.DAUTH_SERVER_DOMAIN));
    }

    private static void setDssoCookie(CookieManager cookieManager, String name, String value) {
        setCookie(cookieManager, Constants.DSSO_SERVER_URL, Constants.DSSO_DOMAIN, "/", name, value);
    }

    /**
     * Cookie を設定する
     *
     * @param cookies
     */
    public static void setCookies(Context context, Map<String, String> cookies) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            setDssoCookie(cookieManager, entry.getKey(), entry.getValue());
        }
        cookieSyncManager.sync();
        SystemClock.sleep(100);
        cookieSyncManager.startSync();
    }

    public static List<BasicClientCookie> getDssoCookies(Context context) {
        CookieSyncManager.createInstance(context);
        // The sync and the 100 ms wait come before the read.
        CookieSyncManager.getInstance().sync();
        SystemClock.sleep(100);
        return getWebViewCookies(Constants.DSSO_SERVER_URL, Constants.DSSO_DOMAIN, "/");
    }

    /**
     * Builds "name=value" and adds Domain and Path only when they are non-empty; for example ("k",
     * "v", "d", "/") gives "k=v;Domain=d;Path=/".
     */
    private static void setCookie(CookieManager cookieManager, String url, String domain, String path, String name,
            String value) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("=").append(value);
        if (!TextUtils.isEmpty(domain)) {
            sb.append(";Domain=").append(domain);
        }
        if (!TextUtils.isEmpty(path)) {
            sb.append(";Path=").append(path);
        }
        cookieManager.setCookie(url, sb.toString());
    }

    /**
     * WebView に保存されている Cookie を取得する
     *
     * @return WebView に保存されている Cookie のリスト
     */
    private static List<BasicClientCookie> getWebViewCookies(String url, String domain, String path) {
        CookieManager cookieManager = CookieManager.getInstance();
        String strCookiesFull = cookieManager.getCookie(url);
        AmLog.d(TAG, "getWebViewCookies strCookiesFull : %s", strCookiesFull);
        // No cookies for the URL gives an empty list.
        if (TextUtils.isEmpty(strCookiesFull)) {
            return Collections.emptyList();
        }
        List<BasicClientCookie> cookies = new ArrayList<BasicClientCookie>();
        String[] cookiesArray = strCookiesFull.split(";");
        for (String cookiePair : cookiesArray) {
            cookiePair = cookiePair.trim();
            // The split is limited to two parts, so "b=x=y" gives name "b" and value "x=y". A pair
            // with no "=" is skipped.
            String[] nameValuePairArray = cookiePair.split("=", 2);
            AmLog.d(TAG, "getWebViewCookies nameValuePair : %s", cookiePair);
            if (nameValuePairArray.length == 2) {
                BasicClientCookie c = new BasicClientCookie(nameValuePairArray[0], nameValuePairArray[1]);
                // CookieManager's string carries only names and values, so the domain and path
                // come from the caller's arguments.
                c.setDomain(domain);
                c.setPath(path);
                cookies.add(c);
            }
        }
        return cookies;
    }

    public static String getDssoCookieValue(String name) {
        List<BasicClientCookie> cookies = getWebViewCookies(Constants.DSSO_SERVER_URL, Constants.DSSO_DOMAIN, "/");
        if (cookies == null) {
            return null;
        }

        // An empty or null name gives null without searching.
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        // Returns the first cookie whose name matches, and null if none does.
        for (BasicClientCookie cookie : cookies) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * P cookie を保持したまま Cookie をクリアする
     */
    public static void syncPCookies(Context context) {
        // P cookie を取得する
        HashMap<String, BasicClientCookie> cookies = CookieUtils
                .findCookies(context, Constants.P_COOKIE_DOMAIN_LIST, "P");
        // Cookie をクリアする
        CookieUtils.clearCookies(context);
        // P cookie を付け直す
        CookieUtils.setCookies(context, cookies);
    }
}
