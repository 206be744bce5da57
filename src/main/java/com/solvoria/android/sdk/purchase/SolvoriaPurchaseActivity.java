/*
 * Gives the purchase flow an activity of its own. It reads the callback id and track parameters
 * from the intent and hands them, with itself, to the PurchaseLogic held by IABilling. Results of
 * activities the logic starts come back through onActivityResult and go to that logic first. If
 * IABilling has not been created, the callback fails at once and the activity finishes.
 */
package com.solvoria.android.sdk.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.SolvoriaAdapter;
import com.solvoria.android.sdk.common.exception.SolvoriaException;

import java.util.HashMap;

/**
 * Hosts the coin shop dialog for IABilling.startPurchase. It finishes when the shop closes.
 */
public class SolvoriaPurchaseActivity extends FragmentActivity {

    static final String BUNDLE_KEY_CALLBACK_ID = "callback_id";

    static final String BUNDLE_KEY_TRACK_PARAMS = "track_params";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity skips this, since the fragment manager restores its dialog fragment
        // instead of opening a second one.
        if (savedInstanceState == null) {
            showPurchase(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest request.
        setIntent(intent);
        showPurchase(intent);
    }

    @SuppressWarnings("unchecked")
    private void showPurchase(Intent intent) {
        // A missing extra gives id 0, which is then used like any other id.
        long callbackId = intent.getLongExtra(BUNDLE_KEY_CALLBACK_ID, 0L);
        PurchaseLogic logic = IABilling.getPurchaseLogic();
        if (logic == null) {
            SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId,
                    new SolvoriaException("IABilling is not created."));
            finish();
            return;
        }
        // If the track params extra is absent, null is passed.
        logic.purchaseFlowFromInternalActivity(this, callbackId,
                (HashMap<String, String>) intent.getSerializableExtra(BUNDLE_KEY_TRACK_PARAMS));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseLogic logic = IABilling.getPurchaseLogic();
        // Results the logic does not claim get the default handling, which dispatches them to
        // fragments.
        if (logic == null || !logic.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        PurchaseLogic logic = IABilling.getPurchaseLogic();
        // isFinishing is false during a configuration change, so a rotation does not reset the
        // flow.
        if (isFinishing() && logic != null) {
            // A purchase flow left open by this activity must not block the next one.
            logic.flagEndAsync();
        }
        super.onDestroy();
    }
}
