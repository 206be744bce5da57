package com.solvoria.android.sdk.common;

/**
 * The signed-in user's token. Kept as JSON (JSONIC), so it is a bean: the public getters and
 * setters are its stored properties. The expire time is in epoch milliseconds (0 = not known).
 */
public class OAuthToken {

    private String accessToken;
    private String refreshToken;
    private long expire;

    public OAuthToken() {
    }

    OAuthToken(String accessToken, String refreshToken, long expire) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expire = expire;
    }

    /**
     * Turns the expires_in of the OAuth redirect (seconds from now) into the expire time; 0 when
     * it is missing or not a number.
     */
    static long computeExpire(String expiresIn) {
        try {
            return System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000L;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    boolean isExpired() {
        return expire > 0 && System.currentTimeMillis() >= expire;
    }
}
