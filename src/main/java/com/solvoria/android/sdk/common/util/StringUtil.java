/*
 * Holds a single null-tolerant blank check.
 */
package com.solvoria.android.sdk.common.util;

/**
 * 文字列のUtilクラスです。
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * null、空文字、または空白文字のみの場合に true を返します。
     */
    public static boolean isBlank(String str) {
        // trim drops only characters up to U+0020, so other Unicode spaces make a string
        // non-blank.
        return str == null || str.trim().length() == 0;
    }
}
