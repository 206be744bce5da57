/*
 * Keeps one process-wide TrackDispatcher that open creates and close discards, and lets callers
 * build track entries that go to whichever dispatcher is current. Every read and write of that
 * dispatcher happens under the class lock, so send sees the latest open or close.
 */
package com.solvoria.android.sdk.common.track;

import android.content.Context;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.util.AmLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * トラッキングの窓口。open() で送信できなかったトラックも再送します。
 */
public final class SolvoriaTracker {

    private static final String TAG = SolvoriaTracker.class.getSimpleName();

    private static TrackDispatcher sDispatcher;

    private SolvoriaTracker() {
    }

    public static synchronized void open(Context context, Solvoria solvoria) {
        // Reopening shuts the previous dispatcher down before replacing it, so only one is held.
        if (sDispatcher != null) {
            sDispatcher.shutdown();
        }
        sDispatcher = new TrackDispatcher(context, solvoria);
        sDispatcher.dispatch();
    }

    public static synchronized void close() {
        if (sDispatcher != null) {
            sDispatcher.shutdown();
            sDispatcher = null;
        }
    }

    public static Builder track() {
        return new Builder();
    }

    private static synchronized TrackDispatcher getDispatcher() {
        return sDispatcher;
    }

    public static class Builder {
        private String mAction;
        private String mOption;
        private final Map<String, String> mParams = new LinkedHashMap<String, String>();

        Builder() {
        }

        public Builder action(String action) {
            mAction = action;
            return this;
        }

        public Builder option(String option) {
            mOption = option;
            return this;
        }

        public Builder param(String key, String value) {
            mParams.put(key, value);
            return this;
        }

        public void send() {
            // The params map is copied, so later param calls on the same builder leave this entity
            // unchanged; the time is in whole seconds, e.g. 5250 ms becomes 5.
            TrackEntity entity = new TrackEntity(0, mAction, mOption, new LinkedHashMap<String, String>(mParams),
                    System.currentTimeMillis() / 1000);
            TrackDispatcher dispatcher = getDispatcher();
            // Before open or after close the entry is logged and dropped, not queued.
            if (dispatcher == null) {
                AmLog.d(TAG, "tracker is not opened. dropped : %s", entity);
                return;
            }
            dispatcher.send(entity);
        }
    }
}
