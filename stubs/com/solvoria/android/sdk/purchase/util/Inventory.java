/*
 * Stand-in for Google Play in-app billing (not served here): the items the user owns and has not
 * consumed yet, as a query of the store found them.
 */
package com.solvoria.android.sdk.purchase.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
