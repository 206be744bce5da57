/*
 * Lets a call through at most once per 500 ms of elapsed realtime.
 */
package com.solvoria.android.sdk.common.util;

import android.os.SystemClock;

/**
 * 頻度制限を行うユーティリティクラスです。
 */
public final class RateLimiter {
    /**
     * リクエスト間の許容時間（ミリ秒）
     */
    private final long interval = 500;
    /**
     * 前回時間
     */
    private long lastTime;

    /**
     * 前回成功時から規定時間以内なら呼び出し失敗、それ以外は成功として時間を記録します。
     * 
     * @return 呼び出し成否
     */
    public boolean tryAcquire() {
        long now = SystemClock.elapsedRealtime();

        // Rejected calls leave lastTime unchanged: after a success at 1000 ms, a call at 1300
        // fails (300 < 500) and one at 1500 succeeds.
        if (now - lastTime < interval) {
            return false;
        }
        lastTime = now;
        return true;
    }

    /**
     * リセットする
     */
    public void reset() {
        // After reset, the next call succeeds as long as uptime is at least 500 ms.
        lastTime = 0;
    }
}
