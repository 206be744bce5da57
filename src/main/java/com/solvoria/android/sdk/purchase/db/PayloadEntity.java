package com.solvoria.android.sdk.purchase.db;

/**
 * A developer payload already handed to Google Play.
 */
public class PayloadEntity {

    private String payload;

    public PayloadEntity() {
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
