/*
 * Reports an encryption or decryption failure; neither constructor sets a code, so getErrorCode
 * returns 0.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * 暗号化・復号の失敗。
 */
public class CryptException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    public CryptException(String message) {
        super(message);
    }

    public CryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
