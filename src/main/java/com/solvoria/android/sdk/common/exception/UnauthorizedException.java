/*
 * Signals SDK code 1003 for an unauthenticated caller, carrying only a message.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * 認証されていない (1003)。
 */
public class UnauthorizedException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(1003, message);
    }
}
