/*
 * Holds the code string of an API error response, exposed through a getter and setter.
 */
package com.solvoria.android.sdk.common.dto;

/**
 * APIのエラーレスポンス。
 */
public class ErrorObject {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
