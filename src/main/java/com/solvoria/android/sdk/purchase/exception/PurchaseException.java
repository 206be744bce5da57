package com.solvoria.android.sdk.purchase.exception;

import com.solvoria.android.sdk.common.exception.SolvoriaException;

/**
 * A purchase error that carries its own error code (8101, 8201), returned by getErrorCode().
 */
public class PurchaseException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    public PurchaseException(int errorCode, String message) {
        super(errorCode, message);
    }
}
