/*
 * Builds URL query strings by encoding each key and value with URLEncoder in the given charset. An
 * entry whose key is null or cannot be encoded is skipped. A null or unencodable value becomes an
 * empty string, and a null map gives an empty string.
 */
package com.solvoria.android.sdk.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URLのUtilクラスです。
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * Mapを "k1=v1&k2=v2" 形式のURLエンコード済みクエリ文字列に変換します。null の値は空文字になります。
     */
    public static String convertMapToQueryString(Map<String, String> params, String charset) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = urlEncode(entry.getKey(), charset);
                if (key == null) {
                    continue;
                }
                String value = entry.getValue() == null ? "" : urlEncode(entry.getValue(), charset);
                // The separator goes before every pair but the first: {a=1, b=x y} in UTF-8 gives
                // "a=1&b=x+y", since URLEncoder turns a space into +.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(key).append('=').append(value == null ? "" : value);
            }
        }
        return sb.toString();
    }

    /**
     * URLエンコードします。失敗した場合は null を返します。
     */
    public static String urlEncode(String value, String charset) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
