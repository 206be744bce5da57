/*
 * Carries the unassociated value of a bootstrap/status response as a string, read and written
 * through a plain getter and setter.
 */
package com.solvoria.android.sdk.common.dto;

/**
 * bootstrap/status のレスポンス。
 */
public class BootstrapStatus {

    private String unassociated;

    public String getUnassociated() {
        return unassociated;
    }

    public void setUnassociated(String unassociated) {
        this.unassociated = unassociated;
    }
}
