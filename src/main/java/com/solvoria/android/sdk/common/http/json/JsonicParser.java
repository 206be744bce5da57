/*
 * Adapts jsonic's JSON.decode to JsonParser, optionally logging each input first.
 */
package com.solvoria.android.sdk.common.http.json;

import com.solvoria.android.sdk.common.util.AmLog;

import net.arnx.jsonic.JSON;

/**
 * jsonicによる{@link JsonParser}。型に無いキーは無視します。
 */
public class JsonicParser implements JsonParser {

    private static final String TAG = JsonicParser.class.getSimpleName();

    private final boolean mDebug;

    public JsonicParser() {
        this(false);
    }

    /**
     * @param debug true の場合は変換するJSONをログに出力します
     */
    public JsonicParser(boolean debug) {
        mDebug = debug;
    }

    @Override
    public <T> T parse(String json, Class<T> type) throws Exception {
        // Logs the target type's simple name and the raw JSON at debug level.
        if (mDebug) {
            AmLog.d(TAG, "parse %s : %s", type.getSimpleName(), json);
        }
        // Decoding errors propagate unchanged; ApiExecutor's async path wraps them as
        // HttpRequestException.
        return JSON.decode(json, type);
    }
}
