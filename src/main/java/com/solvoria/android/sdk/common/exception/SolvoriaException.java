/*
 * Base SDK exception pairing a message or cause with an integer error code that subclasses fix,
 * such as 1001 or 1003.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * SDKの例外の基底クラス。エラーコードを指定しない場合は0になります。
 */
public class SolvoriaException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public SolvoriaException(String message) {
        this(0, message);
    }

    public SolvoriaException(String message, Throwable cause) {
        super(message, cause);
        mErrorCode = 0;
    }

    /**
     * With only a cause, the message comes from cause.toString() as Throwable does, and the code
     * stays 0.
     */
    public SolvoriaException(Throwable cause) {
        super(cause);
        mErrorCode = 0;
    }

    public SolvoriaException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
