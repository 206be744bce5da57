/*
 * Handles the bootstrap/status reply during login. When the reply's unassociated flag is true, it
 * sends a bootstrap/associate request with this listener wrapped as the callback. Any other reply
 * finishes the login on the shared LoginFlow, and a transport failure is reported to that flow as
 * a SolvoriaHttpException.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.dto.BootstrapStatus;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;

class BootstrapStatusListener implements AsyncResponseListener<BootstrapStatus> {

    final LoginFlow loginFlow;

    BootstrapStatusListener(LoginFlow flow) {
        loginFlow = flow;
    }

    @Override
    public void onSuccess(BootstrapStatus response, com.solvoria.android.sdk.common.http.Response rawResponse) {
        handleBootstrapStatus(response, rawResponse);
    }

    /**
     * The flag arrives as a string, so parseBoolean accepts "true" in any letter case; a null
     * reply, a missing flag or any other text takes the finishLogin path.
     */
    public void handleBootstrapStatus(BootstrapStatus bootstrapStatus, com.solvoria.android.sdk.common.http.Response res) {
        // bootstrap/statusでunassociated=trueが返ってきたとき自動的にアプリ連携を行う
        if (bootstrapStatus != null && bootstrapStatus.getUnassociated() != null && Boolean.parseBoolean(bootstrapStatus.getUnassociated())) {
            Solvoria.internalApi().bootstrapAssociate(new ResponseCallbackAdapter(this));
        } else {
            loginFlow.finishLogin();
        }
    }

    @Override
    public void onFailure(HttpRequestException e) {
        // response error
        loginFlow.notifyError(new SolvoriaHttpException(e));
    }

}
