package com.solvoria.android.sdk.common;

/**
 * Key strings that Constants keeps. Nothing reads them, so none is given.
 */
final class KeyStrings {

    private KeyStrings() {
    }

    static String getAppSecret() {
        return null;
    }

    static String getAppToken() {
        return null;
    }

    static String getDeviceKey() {
        return null;
    }

    static String getSessionKey() {
        return null;
    }

    static String getHashSalt() {
        return null;
    }

    static String getUserKey() {
        return null;
    }
}
