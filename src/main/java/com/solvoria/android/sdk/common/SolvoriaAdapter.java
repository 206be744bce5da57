package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;

/**
 * The door of Solvoria's callback registry and graph/me for the other SDK packages (purchase).
 * It holds nothing of its own: ids come from and go back to the one registry in Solvoria.
 */
public final class SolvoriaAdapter {

    private static final SolvoriaAdapter sInstance = new SolvoriaAdapter();

    private SolvoriaAdapter() {
    }

    public static SolvoriaAdapter getInstance() {
        return sInstance;
    }

    public long registCallback(Solvoria.Callback<?> callback) {
        return Solvoria.putCallback(callback);
    }

    public void notifyCallbackSuccess(long callbackId, Object result) {
        Solvoria.deliverSuccess(callbackId, result);
    }

    public void notifyCallbackFailure(long callbackId, SolvoriaException e) {
        Solvoria.deliverFailure(callbackId, e);
    }

    public void graphMe(AsyncResponseListener<GraphObject> listener) {
        Solvoria.internalApi().graphMe(listener);
    }
}
