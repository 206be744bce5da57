/*
 * Wraps jsonic encoding and decoding so that callers get null instead of an exception when the
 * input is null or conversion fails.
 */
package com.solvoria.android.sdk.common.util;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

/**
 * jsonicによりJSONの変換を行うUtilクラスです。
 */
public class JsonUtils {

    private static final String TAG = JsonUtils.class.getSimpleName();

    private JsonUtils() {
    }

    /**
     * objectからjson文字列を生成する。
     * 
     * @param object
     * @return
     */
    public static String toJson(Object object) {
        String json = null;
        if (object != null) {
            try {
                // A JSONException is logged at debug level and leaves json null.
                json = JSON.encode(object);
            } catch (JSONException e) {
                AmLog.d(TAG, "encode failure.", e);
            }
        }
        return json;
    }

    /**
     * json文字列からObjectを生成する。
     * 
     * @param <T>
     * @param json json文字列
     * @param type 対象の{@code Class}
     * @return 対象のオブジェクト
     */
    public static <T> T fromJson(String json, Class<T> type) {
        Object obj = null;
        if (json != null && type != null) {
            try {
                // A failed decode is logged and gives null, so callers cannot tell malformed JSON
                // from a null argument.
                obj = JSON.decode(json, type);
            } catch (JSONException e) {
                AmLog.d(TAG, "decode failure. ", e);
            }
        }
        // The cast is unchecked; obj is either null or the result of decoding into type.
        return (T) obj;
    }
}
