/*
 * Signals SDK code 1102 with the given message and no further state.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * SSOの連携先アプリが不正 (1102)。
 */
public class SsoInvalidAppException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    public SsoInvalidAppException(String message) {
        super(1102, message);
    }
}
