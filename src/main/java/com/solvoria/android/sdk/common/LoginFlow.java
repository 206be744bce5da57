/*
 * Carries a sign-in from the received tokens to its end. onHookRedirectUrl stores the token
 * through the auth logic and asks for graph/me, whose listener and the bootstrap listeners call
 * back into the methods here. finishLogin or notifyError then report through the fragment, which
 * sends the callback once and closes the dialog.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.util.AmLog;

/**
 * トークンを受け取ってからログイン完了までの手順です。<br/>
 * トークン保存 → graph/me → (bootstrap/status → bootstrap/associate) → 完了通知
 */
class LoginFlow {
    static final String TAG = LoginFlow.class.getSimpleName();

    /** ログイン方法。KpiTracker.LoginMode の並びに対応する */
    static final int LOGIN_TYPE_NORMAL = 0;
    static final int LOGIN_TYPE_SSO_APP = 1;
    static final int LOGIN_TYPE_SSO_BROWSER = 2;

    final LoginDialogFragment fragment;
    final WebView webView;
    final SsoHelper ssoHelper;
    final boolean ssoEnabled;
    /**
     * LoginWebHandler sets this as it sees SSO URLs. finishLogin uses it as an index into
     * KpiTracker.LoginMode.values(), so the three constants must follow that enum's order.
     */
    int loginType = LOGIN_TYPE_NORMAL;

    LoginFlow(LoginDialogFragment fragment, Context context, boolean ssoEnabled) {
        this.fragment = fragment;
        this.webView = fragment.getWebView();
        this.ssoHelper = new SsoHelper(context);
        this.ssoEnabled = ssoEnabled;
    }

    void onHookRedirectUrl(String accessToken, String refreshToken, String expiresIn) {
        AmLog.d(TAG, "onHookRedirectUrl expires_in : %s", expiresIn);
        Solvoria.getInstance().authLogic().setOAuthToken(accessToken, refreshToken, expiresIn);
        requestGraphMe();
    }

    void requestGraphMe() {
        // internalApi() returns null once Solvoria is destroyed, so this call needs a live
        // instance.
        Solvoria.internalApi().graphMe(new GraphMeListener(this));
    }

    void requestBootstrapStatus() {
        Solvoria.internalApi().bootstrapStatus(new BootstrapStatusListener(this));
    }

    /** bootstrap/associate の成功 */
    void onRequestSucceeded() {
        finishLogin();
    }

    /** bootstrap/associate の失敗 */
    void onRequestFailed(SolvoriaHttpException e) {
        notifyError(e);
    }

    void finishLogin() {
        AmLog.d(TAG, "finishLogin loginType : %s", loginType);
        KpiTracker.sendActionWithLogin(KpiTracker.KpiAction.LOGIN_SUCCESS, KpiTracker.LoginMode.values()[loginType]);
        fragment.notifySuccess();
    }

    void notifyError(SolvoriaException e) {
        AmLog.d(TAG, "notifyError : %s", e);
        fragment.notifyFailure(e);
    }
}
