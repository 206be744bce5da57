/*
 * Wraps one named SharedPreferences file with typed getters and setters for subclasses. Each
 * setter opens its own editor and commits a single key.
 */
package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * これは{@code SharedPreferences}のHelperクラスです。 {@code SharedPreferences} をラップすることによってシグネチャを簡単にに使用することができる
 */
public class PreferenceHelper {

    private final SharedPreferences mSharedPreferences;

    public PreferenceHelper(Context context, String name, int mode) {
        // The file name and mode are fixed for the helper's lifetime, so all accessors read and
        // write the same file.
        mSharedPreferences = context.getSharedPreferences(name, mode);
    }

    protected final SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    protected final boolean getBoolean(String key, boolean defValue) {
        // Returns defValue when the key is absent; if the key holds a value of another type,
        // SharedPreferences throws ClassCastException.
        return getSharedPreferences().getBoolean(key, defValue);
    }

    protected final void putBoolean(String key, boolean value) {
        // commit writes to storage before it returns, so a call on the main thread waits on disk
        // I/O; storing several keys means several separate commits.
        getSharedPreferences().edit().putBoolean(key, value).commit();
    }

    protected final int getInt(String key, int defValue) {
        return getSharedPreferences().getInt(key, defValue);
    }

    protected final void putInt(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).commit();
    }

    protected final float getFloat(String key, float defValue) {
        return getSharedPreferences().getFloat(key, defValue);
    }

    protected final void putFloat(String key, float value) {
        getSharedPreferences().edit().putFloat(key, value).commit();
    }

    protected final long getLong(String key, long defValue) {
        return getSharedPreferences().getLong(key, defValue);
    }

    protected final void putLong(String key, long value) {
        getSharedPreferences().edit().putLong(key, value).commit();
    }

    protected final String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    protected final void putString(String key, String value) {
        getSharedPreferences().edit().putString(key, value).commit();
    }

    protected final void remove(String key) {
        // After removal, the getters return their default values for this key.
        getSharedPreferences().edit().remove(key).commit();
    }
    
}
