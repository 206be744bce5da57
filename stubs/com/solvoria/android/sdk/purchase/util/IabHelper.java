/*
 * Stand-in for Google Play in-app billing (the in-app billing helper and the Play store behind it),
 * which is not served here. It answers UNPAID: setup succeeds, the inventory holds no purchase and a
 * purchase flow ends with a failed result (the user is not charged). Only tests may turn on sPaid:
 * then a purchase flow buys the item, and the purchase stays in the inventory until it is consumed.
 * Results arrive on the main thread, as those of the store do.
 */
package com.solvoria.android.sdk.purchase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Offers the same calls as the in-app billing helper of the Play billing sample, but binds to no
 * billing service: every answer comes from the static sOwned map, which all instances share and
 * which keeps a bought item until it is consumed or the process ends, and each answer is posted to
 * the main looper.
 */
public class IabHelper {

    /** Tests only: when true, the store charges the user and a purchase flow buys the item. */
    public static boolean sPaid = false;

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    static final int IABHELPER_BAD_RESPONSE = -1002;

    private static final String TAG = "IabHelper";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The store: items bought and not consumed yet, by sku. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Context mContext;
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    private String mSetupErrorMsg = "IAB helper is not set up.";
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result, boolean setup);
    }

    /**
     * The sample helper's constructor also takes the app's base64 public key; this one takes none,
     * so no purchase is ever checked against a key.
     */
    public IabHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mHandler.post(new Runnable() {
            public void run() {
                if (mDisposed) return;
                mSetupDone = true;
                mSetupErrorMsg = null;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean isSetup() {
        return mSetupDone;
    }

    public String getSetupErrorMsg() {
        return mSetupErrorMsg;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                synchronized (sOwned) {
                    for (Purchase purchase : sOwned.values()) {
                        inventory.addPurchase(purchase);
                    }
                }
                flagEndAsync();
                if (!mDisposed) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    /**
     * The store answers on the main thread with the result an activity would receive; it is handed
     * to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchaseListener = listener;

        final Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        synchronized (sOwned) {
            if (sOwned.containsKey(sku)) {
                data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
            } else if (!sPaid) {
                data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            } else {
                Purchase purchase = charge(sku, extraData);
                sOwned.put(sku, purchase);
                data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, purchase.getOriginalJson());
                data.putExtra(RESPONSE_INAPP_SIGNATURE, purchase.getSignature());
                resultCode = Activity.RESULT_OK;
            }
        }
        logDebug("Purchase flow for " + sku + " ends with " + data.getIntExtra(RESPONSE_CODE, 0));

        final int result = resultCode;
        mHandler.post(new Runnable() {
            public void run() {
                handleActivityResult(requestCode, result, data);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // When sPaid is off, a flow here ends with RESULT_CANCELED and response 1, which is
        // reported as 1, whereas the sample reports its own user-cancelled code -1005 for
        // RESULT_CANCELED.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            if (response == BILLING_RESPONSE_RESULT_OK) response = BILLING_RESPONSE_RESULT_USER_CANCELED;
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
            return true;
        }
        Purchase purchase;
        try {
            // The sample verifies the signature with the public key before reporting success, and
            // a bad signature gives a failure result; here the data is only parsed, with no
            // verification.
            purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                    data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener, final boolean setup) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            public void run() {
                IabResult result;
                synchronized (sOwned) {
                    Purchase owned = sOwned.get(purchase.getSku());
                    if (owned != null && owned.getToken().equals(purchase.getToken())) {
                        sOwned.remove(purchase.getSku());
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                    } else {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
                    }
                }
                flagEndAsync();
                if (!mDisposed) listener.onConsumeFinished(purchase, result, setup);
            }
        });
    }

    public void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
        mContext = null;
    }

    /** The store's record of a purchase: purchase data (JSON) and its signature. */
    private Purchase charge(String sku, String developerPayload) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", UUID.randomUUID().toString());
            json.put("packageName", mContext.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload);
            json.put("purchaseToken", UUID.randomUUID().toString());
            String purchaseData = json.toString();
            // No signing key exists here: a digest of the data stands in for the signature.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes("UTF-8"));
            return new Purchase(purchaseData, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException("Purchase data can't be made.", e);
        }
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
