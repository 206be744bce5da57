package com.solvoria.android.sdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.core.TicketResponse;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.PreferenceHelper;

/**
 * The SSO session of an SSO host app: the ticket the DAUTH server issues for the signed-in user,
 * kept in private preferences per client id.
 */
class SessionManager extends PreferenceHelper {

    static final String TAG = SessionManager.class.getSimpleName();

    private static final String KEY_TICKET = "ticket";

    private final Solvoria mSolvoria;

    SessionManager(Context context, Solvoria solvoria) {
        super(context, "SolvoriaSession_" + solvoria.getClientId(), Context.MODE_PRIVATE);
        mSolvoria = solvoria;
    }

    boolean hasSession() {
        return !TextUtils.isEmpty(getTicket());
    }

    String getTicket() {
        return getString(KEY_TICKET, null);
    }

    /**
     * Asks the DAUTH server for a ticket for the current token and keeps it.
     */
    void saveSession() {
        Solvoria.internalApi().getTicket(mSolvoria, new AsyncResponseListener<TicketResponse>() {
            @Override
            public void onSuccess(TicketResponse result, Response response) {
                if (result != null && !TextUtils.isEmpty(result.ticket)) {
                    putString(KEY_TICKET, result.ticket);
                }
            }

            @Override
            public void onFailure(HttpRequestException e) {
                AmLog.d(TAG, "saveSession failure.", e);
            }
        });
    }

    void clearSession() {
        remove(KEY_TICKET);
    }
}
