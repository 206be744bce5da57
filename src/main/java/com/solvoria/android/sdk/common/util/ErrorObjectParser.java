/*
 * Turns the response body carried by an HttpRequestException into an ErrorObject with JsonUtils.
 * Returns null when there is no exception, the body is empty, or the body fails to decode.
 */
package com.solvoria.android.sdk.common.util;

import android.text.TextUtils;

import com.solvoria.android.sdk.common.dto.ErrorObject;
import com.solvoria.android.sdk.common.http.HttpRequestException;

/**
 * {@link ErrorObject}をパースするUtilクラスです。
 */
public class ErrorObjectParser {

    /**
     * {@link ErrorObject}をパースします。
     * 
     * @param exception
     *            {@link HttpRequestException}
     * @return {@link ErrorObject}
     */
    public static ErrorObject parseErrorObject(HttpRequestException exception) {
        ErrorObject errorObject = null;
        if (exception != null) {
            final String body = exception.getBody();
            if (!TextUtils.isEmpty(body)) {
                // JsonUtils.fromJson logs malformed JSON and returns null instead of throwing.
                errorObject = JsonUtils.fromJson(body, ErrorObject.class);
            }
        }
        return errorObject;
    }
    
}
