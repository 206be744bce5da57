/*
 * Supplies header values for API requests, mostly read from Config. The authorization value
 * follows the current sign-in.
 */
package com.solvoria.android.sdk.common;

/**
 * 各種APIリクエストのHTTPヘッダ値。null はヘッダを付けないことを表します。
 */
public final class HttpHeader {

    private static final String VALUE_ACCEPT_GZIP = "gzip, deflate";

    private static final String AUTHORIZATION_PREFIX = "OAuth ";

    private HttpHeader() {
    }

    /** User-Agent */
    public static String getValueUserAgent() {
        return Config.USER_AGENT;
    }

    /** Accept-Encoding: gzip, deflate を付けるか (Config.ACCEPT_HEADER_GZIP_DEFLATE) */
    public static boolean isAcceptGzip() {
        return Config.ACCEPT_HEADER_GZIP_DEFLATE;
    }

    /** Accept-Encoding */
    public static String getValueAcceptGzip() {
        return VALUE_ACCEPT_GZIP;
    }

    /**
     * @return "OAuth <access token>"。トークンが無い場合は null
     */
    public static String getValueAuthorize(Solvoria solvoria) {
        // Example: an access token of abc gives "OAuth abc". No instance, no token, or a token
        // without an access token gives null, so the header is left out.
        if (solvoria == null) {
            return null;
        }
        final OAuthToken oAuthToken = solvoria.getOAuthToken();
        if (oAuthToken == null || oAuthToken.getAccessToken() == null) {
            return null;
        }
        return AUTHORIZATION_PREFIX + oAuthToken.getAccessToken();
    }
}
