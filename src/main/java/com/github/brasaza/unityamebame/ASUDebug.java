package com.github.brasaza.unityamebame;

import android.util.Log;

/**
 * Logging of the bindings. Debug lines are written only while DEBUG is set (ASUSetDebug).
 */
public final class ASUDebug {

    public static boolean DEBUG = false;

    private ASUDebug() {
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
