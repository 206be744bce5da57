/*
 * Stand-in for Google Play in-app billing (not served here): the result of a billing operation.
 * Response 0 is success; any other response is a failure.
 */
package com.solvoria.android.sdk.purchase.util;

public class IabResult {

    private final int mResponse;

    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
