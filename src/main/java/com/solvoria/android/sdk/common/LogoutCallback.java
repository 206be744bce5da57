/*
 * Receives the result of the logout that LoginDialogFragment shows before login: on success it
 * starts the fragment's login web flow, and on failure it reports the error through the fragment.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.util.AmLog;

class LogoutCallback implements Solvoria.Callback {

    final LoginDialogFragment fragment;

    LogoutCallback(LoginDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Object data) {
        // The logout result carries no data, so the object is cast to Void.
        onLogoutSuccess((Void) data);
    }

    public void onLogoutSuccess(Void data) {
        AmLog.d(LoginDialogFragment.TAG, "logout onSuccess");
        fragment.webHandler.start();
    }

    @Override
    public void onFailure(SolvoriaException e) {
        AmLog.d(LoginDialogFragment.TAG, "logout onFailure");
        // Goes through the fragment's notifyFailure, so a failed logout also counts as a login
        // failure.
        fragment.notifyFailure(e);
    }
}
