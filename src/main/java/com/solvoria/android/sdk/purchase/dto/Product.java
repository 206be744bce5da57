package com.solvoria.android.sdk.purchase.dto;

/**
 * The answer of the GIAB credit API; purchaseId is sent to Google Play as the developer payload.
 */
public class Product {

    public String purchaseId;
}
