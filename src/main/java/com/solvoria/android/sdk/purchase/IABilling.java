package com.solvoria.android.sdk.purchase;

import android.app.Activity;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.SolvoriaAdapter;
import com.solvoria.android.sdk.purchase.util.Purchase;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * In-app billing entry point. It holds the one PurchaseLogic between create() and destroy(), which
 * SolvoriaPurchaseActivity and PurchaseDialogFragment use as well.
 */
public final class IABilling {

    private static PurchaseLogic sPurchaseLogic;

    private IABilling() {
    }

    public static synchronized void create(Activity activity) {
        if (sPurchaseLogic == null) {
            sPurchaseLogic = new PurchaseLogic(new WeakReference<Activity>(activity));
        }
    }

    public static synchronized void destroy() {
        if (sPurchaseLogic != null) {
            sPurchaseLogic.destroy();
            sPurchaseLogic = null;
        }
    }

    /**
     * Opens the coin shop; the callback gets the consumed purchase, or an error.
     */
    public static void startPurchase(Solvoria.Callback<Purchase> callback, HashMap<String, String> trackParams) {
        getPurchaseLogic().purchaseFlow(callback, trackParams);
    }

    /**
     * The callback gets the product ids of the purchases not consumed yet.
     */
    public static void getUnConsumePurchaseList(Solvoria.Callback<List<String>> callback) {
        getPurchaseLogic().getUnConsumePurchaseList(SolvoriaAdapter.getInstance().registCallback(callback));
    }

    /**
     * Settles and consumes the unconsumed purchase of productId.
     */
    public static void retryPurchase(String productId, Solvoria.Callback<Purchase> callback) {
        getPurchaseLogic().purchaseFlowFromProductId(productId, SolvoriaAdapter.getInstance().registCallback(callback));
    }

    /**
     * Null before create() and after destroy().
     */
    static synchronized PurchaseLogic getPurchaseLogic() {
        return sPurchaseLogic;
    }
}
