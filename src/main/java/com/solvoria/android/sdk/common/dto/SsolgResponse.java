package com.solvoria.android.sdk.common.dto;

/**
 * sso/_lg のレスポンス。token と sig は sso/_code に渡します。
 */
public class SsolgResponse {

    public String token;
    public String sig;
}
