/*
 * Launched through start(), which packs the callback id, login parameters and logout flag into an
 * intent. On a fresh creation, onCreate registers this activity as the dialog host with the
 * Solvoria singleton and asks the auth logic to show the login dialog from those extras. A
 * main-thread task posted afterwards applies pending fragment transactions and then reports a
 * dismiss. onNewIntent passes later intents to the login-callback check, and onDestroy unregisters
 * the host.
 */
package com.solvoria.android.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;

/**
 * Hosts the sign-in dialog for an activity that is not a FragmentActivity (the Unity activity).
 * It finishes when its dialog closes (Solvoria.notifyDialogDismiss), or at once when no dialog
 * could be opened.
 */
public class SolvoriaAuthActivity extends FragmentActivity {

    static final String EXTRA_CALLBACK_ID = "callback_id";
    static final String EXTRA_PARAMS = "params";
    static final String EXTRA_WITH_LOGOUT = "with_logout";

    static void start(Activity activity, long callbackId, HashMap<String, String> params, boolean withLogout) {
        Intent intent = new Intent(activity, SolvoriaAuthActivity.class);
        intent.putExtra(EXTRA_CALLBACK_ID, callbackId);
        intent.putExtra(EXTRA_PARAMS, params);
        intent.putExtra(EXTRA_WITH_LOGOUT, withLogout);
        activity.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Solvoria solvoria = Solvoria.getInstance();
        // Without an initialized Solvoria there is no auth logic or callback registry to report
        // to, so the activity closes without showing anything.
        if (solvoria == null) {
            finish();
            return;
        }
        solvoria.setDialogHost(this);
        solvoria.authLogic().handleActivityCreate(this);
        // On recreation the fragment manager restores the dialog fragment itself, so showLogin
        // runs only on a fresh start.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            solvoria.authLogic().showLogin(solvoria, 0, getSupportFragmentManager(),
                    intent.getLongExtra(EXTRA_CALLBACK_ID, 0),
                    null, (HashMap<String, String>) intent.getSerializableExtra(EXTRA_PARAMS),
                    intent.getBooleanExtra(EXTRA_WITH_LOGOUT, false), false);
            // Runs after the dialog task that showLogin posted: if no dialog was shown (a
            // conflict), nothing is left to host.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // executePendingTransactions makes sure a dialog added by showLogin is
                    // attached before notifyDialogDismiss runs.
                    if (!isFinishing()) {
                        getSupportFragmentManager().executePendingTransactions();
                        solvoria.notifyDialogDismiss();
                    }
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Solvoria solvoria = Solvoria.getInstance();
        if (solvoria != null) {
            // Intents delivered to the already running activity go to the login-callback check,
            // because onCreate only reads the first intent.
            solvoria.authLogic().checkLoginCallback(this, intent);
        }
    }

    @Override
    protected void onDestroy() {
        Solvoria solvoria = Solvoria.getInstance();
        if (solvoria != null) {
            // Pairs with setDialogHost in onCreate.
            solvoria.removeDialogHost(this);
        }
        super.onDestroy();
    }
}
