/*
 * Signals SDK code 1101 with a caller-supplied message and adds no state beyond the base class.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * ダイアログが既に開いている (1101)。
 */
public class ConflictAuthorizationException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    public ConflictAuthorizationException(String message) {
        super(1101, message);
    }
}
