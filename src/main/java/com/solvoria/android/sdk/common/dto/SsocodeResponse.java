/*
 * Holds the single code value returned by sso/_code as a public field.
 */
package com.solvoria.android.sdk.common.dto;

/**
 * sso/_code のレスポンス。
 */
public class SsocodeResponse {

    public String code;
}
