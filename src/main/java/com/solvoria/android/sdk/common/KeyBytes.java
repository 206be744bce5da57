package com.solvoria.android.sdk.common;

/**
 * Key bytes that Constants keeps. Nothing reads them, so none is given.
 */
final class KeyBytes {

    private KeyBytes() {
    }

    static byte[] getCipherKey() {
        return null;
    }

    static byte[] getIv() {
        return null;
    }

    static byte[] getSalt() {
        return null;
    }

    static byte[] getNonce() {
        return null;
    }
}
