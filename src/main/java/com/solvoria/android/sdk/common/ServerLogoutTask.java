/*
 * doInBackground requests the logout URL and returns null on success, or otherwise the failure to
 * report. onPostExecute turns that into the callback registered under callbackId.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.os.AsyncTask;

import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.http.ApiExecutor;
import com.solvoria.android.sdk.common.http.ApiRequest;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;

/**
 * Logs the user out on the server without a WebView; on success the local user data goes too.
 * The result reaches the callback on the main thread.
 */
class ServerLogoutTask extends AsyncTask<Void, Void, SolvoriaException> {

    final Context context;
    final long callbackId;

    ServerLogoutTask(Context context, long callbackId) {
        this.context = context;
        this.callbackId = callbackId;
    }

    @Override
    protected SolvoriaException doInBackground(Void... params) {
        try {
            Response response = ApiExecutor.get(ApiRequest.build(AuthUrls.buildLogoutUrl())
                    .header("User-Agent", HttpHeader.getValueUserAgent()).create()).execute();
            // Any status of 400 or more fails with code 1001; for example, 401 gives "logout
            // failure. status : 401". Lower statuses count as logged out.
            if (response.getStatusCode() >= 400) {
                return new SolvoriaException(1001, "logout failure. status : " + response.getStatusCode());
            }
            return null;
        } catch (HttpRequestException e) {
            return new SolvoriaHttpException(e);
        }
    }

    @Override
    protected void onPostExecute(SolvoriaException result) {
        Solvoria solvoria = Solvoria.getInstance();
        if (solvoria == null) {
            // After Solvoria.destroy the result is dropped and the callback is never called.
            return;
        }
        if (result == null) {
            // User data is deleted before the callback runs, so the callback already sees no
            // token.
            solvoria.deleteCurrentUser();
            solvoria.notifyCallbackSuccess(callbackId, null);
        } else {
            solvoria.notifyCallbackFailure(callbackId, result);
        }
    }
}
