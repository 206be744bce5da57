/*
 * Lists the two request methods that ApiExecutor can send.
 */
package com.solvoria.android.sdk.common.http;

/**
 * HTTPメソッド。toString() の値がそのままリクエストメソッドになります。
 */
public enum HttpMethod {
    GET,
    POST
}
