/*
 * Reports an authorization server error with SDK code 1003, keeping the server's error and
 * description separate from the combined message.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * 認可サーバが返したエラー (1003)。error と error_description を保持します。
 */
public class AuthorizationException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    private final String mServerErrorCode;
    private final String mServerErrorDescription;

    public AuthorizationException(String error, String errorDescription) {
        // The message joins both parts, e.g. error invalid_grant with description expired gives
        // invalid_grant: expired; a null description leaves just the error.
        super(1003, errorDescription != null ? error + ": " + errorDescription : error);
        mServerErrorCode = error;
        mServerErrorDescription = errorDescription;
    }

    public String getServerErrorCode() {
        return mServerErrorCode;
    }

    public String getServerErrorDescription() {
        return mServerErrorDescription;
    }
}
