package com.solvoria.android.sdk.common;

import android.os.Handler;
import android.os.Looper;

import com.solvoria.android.sdk.common.util.RateLimiter;

/**
 * Base of the logics that open SDK dialogs (sign-in and purchase).
 */
public abstract class AbstractDialogLogic {

    /** One limiter for every dialog logic, so two dialogs cannot open within 500 ms. */
    private static final RateLimiter sRateLimiter = new RateLimiter();

    protected AbstractDialogLogic() {
    }

    protected boolean canOpenDialog() {
        synchronized (sRateLimiter) {
            return sRateLimiter.tryAcquire();
        }
    }

    protected void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
