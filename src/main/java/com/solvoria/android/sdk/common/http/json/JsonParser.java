package com.solvoria.android.sdk.common.http.json;

/**
 * JSON文字列を指定の型に変換します。
 */
public interface JsonParser {

    <T> T parse(String json, Class<T> type) throws Exception;
}
