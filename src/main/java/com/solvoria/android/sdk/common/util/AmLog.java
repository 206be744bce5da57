/*
 * Wraps android.util.Log at debug and error level, writing only while isLoggable reports debug
 * mode. Messages pass through String.valueOf, so a null message is logged as "null" instead of
 * failing. The varargs overload formats its arguments only when logging is on.
 */
package com.solvoria.android.sdk.common.util;

import android.util.Log;

import com.solvoria.android.sdk.common.Config;

import java.util.IllegalFormatException;

/**
 * SDKのログ出力。Config.IS_DEBUG が true の場合のみ出力します。
 */
public final class AmLog {

    private AmLog() {
    }

    /**
     * Config is read on each call, not cached in a static field: touching it here must not start
     * its initialization before the property bundles are registered.
     */
    public static boolean isLoggable() {
        try {
            return Config.IS_DEBUG;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void d(String tag, String msg) {
        if (isLoggable()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String format, Object... args) {
        if (isLoggable()) {
            Log.d(tag, format(format, args));
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isLoggable()) {
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void d(String tag, Throwable tr) {
        if (isLoggable()) {
            Log.d(tag, String.valueOf(tr), tr);
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable()) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isLoggable()) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }

    private static String format(String format, Object... args) {
        // With no arguments the format is returned as it stands, so a plain message containing a
        // stray % never reaches String.format.
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A pattern that does not fit its arguments, such as "%d" given a string, logs the raw
            // format instead of throwing.
            return format;
        }
    }
}
