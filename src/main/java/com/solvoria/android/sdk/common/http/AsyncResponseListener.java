/*
 * Callback pair for async requests: onSuccess gets the converted result and the raw Response,
 * onFailure the error.
 */
package com.solvoria.android.sdk.common.http;

/**
 * {@link ApiExecutor#executeAsync(AsyncResponseListener)}の結果をメインスレッドで受け取るリスナーです。
 */
public interface AsyncResponseListener<T> {

    void onSuccess(T result, Response response);

    void onFailure(HttpRequestException e);
}
