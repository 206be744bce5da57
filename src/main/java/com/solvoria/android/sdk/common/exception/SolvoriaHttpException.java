/*
 * Turns an HttpRequestException into SDK error 1001, keeping its message, using it as the cause
 * and copying its HTTP status.
 */
package com.solvoria.android.sdk.common.exception;

import com.solvoria.android.sdk.common.http.HttpRequestException;

/**
 * 通信エラー (1001)。
 */
public class SolvoriaHttpException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    private final int mHttpStatusCode;

    public SolvoriaHttpException(HttpRequestException e) {
        super(1001, e != null ? e.getMessage() : null);
        initCause(e);
        // A null input gives a null message and status -1, the same value HttpRequestException
        // holds when no status arrived.
        mHttpStatusCode = e != null ? e.getStatusCode() : -1;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }
}
