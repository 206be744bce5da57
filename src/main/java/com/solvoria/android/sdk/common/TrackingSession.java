/*
 * Keeps a process-wide session id and first-boot flag. init() reads and sets a persisted booted
 * flag and makes a fresh random UUID session id. getSessionId() creates one lazily when init() was
 * never called or reset() cleared it, and every accessor is synchronized on the class.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;

import com.solvoria.android.sdk.common.util.PreferenceHelper;

import java.util.UUID;

/**
 * KPI計測用のセッション。init() ごとに新しいセッションを始め、インストール後初回の init() を初回起動とします。
 */
final class TrackingSession {

    private static boolean sFirstBoot;
    private static String sSessionId;

    private TrackingSession() {
    }

    static synchronized void init(Context context) {
        SessionPreferences preferences = new SessionPreferences(context);
        // True only for the first init() while the preference file lacks the flag; setBooted makes
        // every later init() report false, including after a restart.
        sFirstBoot = !preferences.isBooted();
        if (sFirstBoot) {
            preferences.setBooted();
        }
        sSessionId = UUID.randomUUID().toString();
    }

    static synchronized boolean isFirstBoot() {
        return sFirstBoot;
    }

    static synchronized String getSessionId() {
        if (sSessionId == null) {
            sSessionId = UUID.randomUUID().toString();
        }
        return sSessionId;
    }

    static synchronized void reset() {
        sSessionId = null;
    }

    private static class SessionPreferences extends PreferenceHelper {
        private static final String KEY_BOOTED = "booted";

        SessionPreferences(Context context) {
            super(context, "solvoria_tracking_session", Context.MODE_PRIVATE);
        }

        boolean isBooted() {
            return getBoolean(KEY_BOOTED, false);
        }

        void setBooted() {
            putBoolean(KEY_BOOTED, true);
        }
    }
}
