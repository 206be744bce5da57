/*
 * Stores objects as JSON strings in SharedPreferences through PreferenceHelper, with "{}" marking
 * an absent object.
 */
package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * オブジェクトを設定できるSharedPreferenceです。
 */
public class JsonPreferences extends PreferenceHelper {

    private static final String JSON_EMPTY = "{}";

    public JsonPreferences(Context context, String preferenceName, int mode) {
        super(context, preferenceName, mode);
    }

    protected final <T> T getObject(String key, Class<? extends T> clazz) {
        String json = getString(key, null);
        // A missing key, an empty string and the "{}" marker all read back as null, so
        // putObject(key, null) followed by getObject returns null, not an empty instance.
        if (!TextUtils.isEmpty(json) && !JSON_EMPTY.equals(json)) {
            return JsonUtils.fromJson(json, clazz);
        }
        return null;
    }

    protected final void putObject(String key, Object value) {
        String json = JsonUtils.toJson(value);
        // toJson returns null for a null value or a failed encode; both cases are stored as "{}".
        if (TextUtils.isEmpty(json)) {
            putString(key, JSON_EMPTY);
        } else {
            putString(key, json);
        }
    }

}
