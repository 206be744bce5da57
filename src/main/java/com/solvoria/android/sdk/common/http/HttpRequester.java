/*
 * Contract for a transport that sends a request with a given method and can be cancelled.
 */
package com.solvoria.android.sdk.common.http;

/**
 * {@link ApiRequest}を送信し、{@link Response}を返すクラスのインタフェースです。
 */
interface HttpRequester {

    Response execute(HttpMethod httpMethod) throws HttpRequestException;

    void cancel();
}
