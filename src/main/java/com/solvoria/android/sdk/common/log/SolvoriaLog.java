/*
 * Builds a one-off log entry with a group, message and exception, and on send posts it as JSON to
 * the custom log server from a shared background thread. send checks the enable and target flags
 * on the caller's thread, records the time and queues post; post assembles the request and runs it
 * synchronously on that thread. Failures at either stage are only logged through AmLog.
 */
package com.solvoria.android.sdk.common.log;

import android.util.Log;

import com.solvoria.android.sdk.common.Config;
import com.solvoria.android.sdk.common.Constants;
import com.solvoria.android.sdk.common.HttpHeader;
import com.solvoria.android.sdk.common.http.ApiExecutor;
import com.solvoria.android.sdk.common.http.ApiRequest;
import com.solvoria.android.sdk.common.http.json.JsonicParser;
import com.solvoria.android.sdk.common.http.json.RequestJson;
import com.solvoria.android.sdk.common.util.AmLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * カスタムログ。{@code SolvoriaLog.group(..).message(..).exception(..).send()} で
 * Constants.CUSTOM_LOG_SERVER_URL へ非同期に送信します。送信の失敗は無視します。
 */
public class SolvoriaLog {

    private static final String TAG = SolvoriaLog.class.getSimpleName();

    /**
     * One daemon thread runs posts in queued order; as a daemon it does not keep the process
     * alive, so queued entries can be lost at exit.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private final LogGroupPurchase mGroup;
    private String mMessage;
    private Throwable mException;

    private SolvoriaLog(LogGroupPurchase group) {
        mGroup = group;
    }

    public static SolvoriaLog group(LogGroupPurchase group) {
        return new SolvoriaLog(group);
    }

    public SolvoriaLog message(String message) {
        mMessage = message;
        return this;
    }

    public SolvoriaLog exception(Throwable exception) {
        mException = exception;
        return this;
    }

    public void send() {
        // The time is taken when send is called, not when the queued post runs.
        final String time = String.valueOf(System.currentTimeMillis());
        try {
            // E.g. DEBUG is sent only when logging is enabled and CUSTOM_LOG_TARGET_FORCE is set;
            // ERROR needs only the enable flag.
            if (!Config.CUSTOM_LOG_ENABLE || !(mGroup.target || Config.CUSTOM_LOG_TARGET_FORCE)) {
                return;
            }
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    post(time);
                }
            });
        } catch (Throwable t) {
            AmLog.d(TAG, "custom log not sent.", t);
        }
    }

    private void post(String time) {
        try {
            // A null message is sent as the text null, and a missing exception as an empty string.
            ApiRequest.Builder builder = ApiRequest.build(Constants.CUSTOM_LOG_SERVER_URL)
                    .header("User-Agent", HttpHeader.getValueUserAgent())
                    .parameter("group", mGroup.name())
                    .parameter("message", String.valueOf(mMessage))
                    .parameter("exception", mException != null ? Log.getStackTraceString(mException) : "")
                    .parameter("appId", String.valueOf(Config.APP_ID))
                    .parameter("userAgent", String.valueOf(HttpHeader.getValueUserAgent()))
                    .parameter("time", time);
            // Void.class leaves the response body unparsed; the call blocks the log thread until
            // the request ends.
            ApiExecutor.post(RequestJson.create(builder), Void.class, new JsonicParser()).execute();
        } catch (Throwable t) {
            AmLog.d(TAG, "custom log send failure.", t);
        }
    }
}
