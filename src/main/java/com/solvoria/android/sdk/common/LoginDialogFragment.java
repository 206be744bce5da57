/*
 * Hosts the sign-in WebView and decides, for each URL it loads, whether to handle it in the SDK or
 * let it load. Its arguments choose one of three starts: the registration page, a logout dialog
 * followed by login, or login right away. shouldOverrideUrlLoading and onPageStarted pass each URL
 * to LoginWebHandler and RegisterHookHandler hooks in a fixed order, and the first hook that
 * claims it wins. New intents reaching the hosting activity come back in through handleNewIntent.
 * Failures are recorded as a login-failure KPI before the base class reports them.
 */
package com.solvoria.android.sdk.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.dialog.WebDialog;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.SsoInvalidAppException;
import com.solvoria.android.sdk.common.util.AmLog;

public class LoginDialogFragment extends AbstractOAuthDialogFragment {

    public static final String TAG = LoginDialogFragment.class.getSimpleName();

    // Managed handler objects
    LoginWebHandler webHandler;
    /**
     * Created in onActivityCreated, so onSaveInstanceState, the URL hooks and handleNewIntent all
     * depend on that having run.
     */
    private RegisterHookHandler registHandler;

    /**
     * Packs every option into arguments; onCreateWebDialog and onActivityCreated read them back
     * under the same keys, so any renamed key must change in all three places.
     */
    static LoginDialogFragment newInstance(String startUrl, long callbackId,
            CustomWebDialog customDialog, boolean withLogout, boolean disableSso, boolean isAmebaRegist) {
        LoginDialogFragment f = new LoginDialogFragment();
        Bundle b = new Bundle();
        b.putString("start_url", startUrl);
        b.putLong("callback_id", callbackId);
        b.putParcelable("custom_dialog", customDialog);
        b.putBoolean("with_logout", withLogout);
        b.putBoolean("disable_sso", disableSso);
        b.putBoolean("is_ameba_regist", isAmebaRegist);
        f.setArguments(b);
        return f;
    }

    @Override
    public WebDialog onCreateWebDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        CustomWebDialog customDialog = arguments.getParcelable("custom_dialog");
        // Without a custom layout the base class builds its default dialog; otherwise the layout,
        // WebView, progress and cancel ids all come from the CustomWebDialog.
        if (customDialog == null) {
            return createWebDialog(null, savedInstanceState);
        } else {
            return new WebDialog.Builder(getActivity(), Solvoria.getUserAgent()).setSavedInstanceState(
                    savedInstanceState).setFullScreen(Config.IS_FULL_SCREEN).setOnShouldOverrideUrlLoadingListener(
                    this).setOnPageStartedListener(this).setOnReceivedErrorListener(this).setLayoutResource(
                    customDialog.getLayoutResId(), customDialog.getWebViewId()).setProgressLayoutId(
                    customDialog.getProgressLayoutId()).setCancelButton(customDialog.getCancelButtonId(),
                    new BackKeyClickListener(this)).create();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the "registration page loaded" flag across recreation, so a registration intent
        // that arrives afterwards is still accepted.
        registHandler.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AmLog.d(TAG, "onResume Intent = %s", getActivity().getIntent());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle arguments = getArguments();
        final boolean withLogout = arguments.getBoolean("with_logout", false);
        final boolean disableSso = arguments.getBoolean("disable_sso", false);
        final boolean isAmebaRegist = arguments.getBoolean("is_ameba_regist",false);

        // Both handlers are rebuilt on every creation, and the registration handler takes its
        // saved flag from savedInstanceState.
        registHandler = new RegisterHookHandler(this, savedInstanceState);

        webHandler = new LoginWebHandler(this, arguments.getString("start_url"), disableSso);
        webHandler.attach(getActivity());

        // The flow is started only on a fresh creation; after recreation the WebView's restored
        // state is left to continue.
        if (savedInstanceState == null) {
            if (isAmebaRegist) {
                // 登録画面を開く
                registHandler.openRegistEntry();
            } else {
                // With logout requested, login starts only once LogoutCallback.onLogoutSuccess
                // runs; a failed logout is reported as a login failure.
                if (!withLogout) {
                    webHandler.start();
                } else {
                    // Show the logout dialog; LogoutCallback continues
                    // with webHandler when the logout succeeds
                    LogoutCallback callback = new LogoutCallback(this);
                    Solvoria solvoria = Solvoria.getInstance();
                    // The id links the dialog to the registered callback inside Solvoria, so the
                    // dialog carries only a number.
                    long callbackId = solvoria.registCallback(callback);
                    LogoutDialogFragment f = LogoutDialogFragment.newInstance(false, callbackId);
                    f.show(getFragmentManager(), "dialog_logout");
                }
            }
        }
    }

    @Override
    protected void onPressedBackKey() {
        // ログイン状態をクリアする
        Solvoria.getInstance().deleteCurrentUser();
        // The current user is deleted before the base class closes the dialog, so cancelling never
        // leaves a half-finished login.
        super.onPressedBackKey();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AmLog.d(TAG, "shouldOverrideUrlLoading url : %s", url);
        // Once loading has been stopped, every further navigation is swallowed.
        if (mIsStopLoading) {
            AmLog.d(TAG, "shoudOverrideUrlLoading : stopLoading");
            return true;
        }

        // tel:/market:/ring:/bcoid:/com:// などの対応
        // 対象のURLを直ブラウザで起動する
        if (!url.startsWith("http") && !url.startsWith("https")) {
            RegisterHookHandler.hookMailerUrl(url);
            startBrowser(url);
            return true;
        } else if (webHandler.hookStartUrl(url) || webHandler.hookSsoUrl(url) || webHandler.hookAuthorizeUrl(url)
                || webHandler.hookDssoUrl(url) || registHandler.hookRegistUrl(url)
                || registHandler.hookRegistCompleteUrl(webHandler, url)) {
            return true;
        } else if (AuthUrls.isSsoDownloadUrl(url)) {
            // The SSO download page is replaced by the app's store listing.
            startBrowser("market://details?id=jp.ameba");
            return true;
        }
        // Returning false lets the WebView load the URL normally.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AmLog.d(TAG, "onPageStarted url : %s", url);
        // tel:/market:/ring:/bcoid:/com:// などの対応
        if (!url.startsWith("http") && !url.startsWith("https")) {
            // The WebView is stopped before the scheme is handed off, so it does not go on to show
            // an error page.
            view.stopLoading();
            RegisterHookHandler.hookMailerUrl(url);
            startBrowser(url);
        } else {
            // Hook URL
            if (webHandler.hookStartUrl(url) || webHandler.hookSsoUrl(url) || webHandler.hookAuthorizeUrl(url)
                    || webHandler.hookDssoUrl(url)) {
                return;
            } else if (webHandler.hookTokenUrl(url)) {
                stopLoading();
            } else if (webHandler.hookReloadUrl(url)) {
                stopLoading();
            }
            else if (registHandler.hookRegistUrl(url) || registHandler.hookRegistCompleteUrl(webHandler, url)) {
                // 登録関連のURLはフック済み
            }
            else if (AuthUrls.isSsoDownloadUrl(url)) {
                AmLog.d(TAG, "isSsoDownload");
                // マケプレを開く
                view.stopLoading();
                startBrowser("market://details?id=jp.ameba");
            } else if (AuthUrls.isCallbackUrl(url)) {
                // A callback URL stops loading only when the login handler accepts it; otherwise
                // the page goes on.
                if (webHandler.hookCallbackUrl(url)) {
                    stopLoading();
                }
            }

        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        webHandler.onPageFinished();
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AmLog.d(TAG, "onReceivedError() failingUrl = %s", failingUrl);
        // Errors from the DSSO server restart the login flow through a reload; all others,
        // including those with no failing URL, get the base class's error handling.
        if (TextUtils.isEmpty(failingUrl) || !failingUrl.startsWith(Constants.DSSO_SERVER_URL)) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            webHandler.reload();
        }
    }

    @Override
    void notifyFailure(SolvoriaException e) {
        // Every failure sent through this method, including a failed logout, is recorded as
        // LOGIN_FAILURE.
        KpiTracker.sendAction(KpiTracker.KpiAction.LOGIN_FAILURE);
        super.notifyFailure(e);
    }

    /**
     * Handles intent passed to the activity that opened this dialog fragment.
     *
     * @param intent
     *            intent
     * @return true if handled
     */
    boolean handleNewIntent(Intent intent) {
        AmLog.d(TAG, "onNewIntent : %s", intent);
        // The login handler gets the intent first; the registration handler sees it only when the
        // login handler returns false.
        return webHandler.handleIntent(intent) || registHandler.handleIntent(intent);
    }

    void showInvalidAppDialog() {
        // 不正なアプリの場合、ダイアログを表示して失敗を通知する
        SolvoriaInvalidAppDialogFragment dialogFragment = SolvoriaInvalidAppDialogFragment.getInstance();
        dialogFragment.show(getFragmentManager(), SolvoriaInvalidAppDialogFragment.TAG);
        // Calls the base notifyFailure directly, so an invalid app signature records no
        // LOGIN_FAILURE event.
        super.notifyFailure(new SsoInvalidAppException("SSO login : invalid application signature."));
    }

}
