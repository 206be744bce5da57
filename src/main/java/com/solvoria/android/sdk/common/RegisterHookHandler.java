/*
 * Intercepts the sign-up flow inside the login dialog: it loads the registration page, catches the
 * page that marks sign-up as complete, and accepts the "/register" intent that brings the user
 * back from outside the app. A registerLoaded flag remembers whether this dialog has opened the
 * registration page, and it survives recreation through saveState and the constructor. A returning
 * intent is honoured only when that flag is set. Each step records a matching KPI action.
 */
package com.solvoria.android.sdk.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.message.Messages;
import com.solvoria.android.sdk.common.util.AmLog;

class RegisterHookHandler {
    private static final String TAG = RegisterHookHandler.class.getSimpleName();

    private final AbstractOAuthDialogFragment fragment;
    /**
     * Set only once the registration page has been loaded; an incoming registration intent is
     * rejected while it is false.
     */
    private boolean registerLoaded;

    RegisterHookHandler(AbstractOAuthDialogFragment fragment, Bundle savedInstanceState) {
        this.fragment = fragment;

        // With no saved state the flag starts false.
        if (savedInstanceState != null) {
            registerLoaded = savedInstanceState.getBoolean("is_loaded_ameba_regist", false);
        }
    }

    void saveState(Bundle outState) {
        outState.putBoolean("is_loaded_ameba_regist", registerLoaded);
    }

    /**
     * Returns true for every intent on the registration host with path "/register", even when it
     * is rejected, so the caller never handles it twice. Any other intent returns false.
     */
    boolean handleIntent(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String host = uri.getHost();
                String path = uri.getPath();
                AmLog.d(TAG, "onNewIntent host = %s , path = %s", host, path);
                if ("user.ameba.jp".equals(host) && "/register".equals(path)) {
                    String url = uri.getQueryParameter("url");
                    AmLog.d(TAG, "onNewIntent url = %s ", url);
                    // Only a page of the registration site may continue in the sign-in dialog.
                    if (TextUtils.isEmpty(url) || !AuthUrls.isRegisterSiteUrl(url)) {
                        Solvoria.showToast(Messages.getRegisterErrorMessage());
                        return true;
                    } else {
                        AmLog.d(TAG, "onNewIntent is loaded = %s", registerLoaded);
                        // 登録画面を開いていない場合はエラーにする
                        if (!registerLoaded) {
                            Solvoria.showToast(Messages.getRegisterErrorMessage());
                            return true;
                        } else {
                            // The accepted URL is loaded in the dialog's WebView and counted as a
                            // confirmation.
                            fragment.loadUrl(url);
                            KpiTracker.sendAction(KpiTracker.KpiAction.AMEROKU_CONFIRM);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Static form for callers that have no dialog: any "/register" intent only shows the error
     * toast.
     */
    static boolean handleErrorIntent(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String host = uri.getHost();
                String path = uri.getPath();
                AmLog.d(TAG, "onErorrIntent host = %s , path = %s", host, path);
                if ("user.ameba.jp".equals(host) && "/register".equals(path)) {
                    AmLog.d(TAG, "onErorrIntent in /register ");
                    Solvoria.showToast(Messages.getRegisterErrorMessage());
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Replaces any registration URL with the URL built by AuthUrls and returns true whether or not
     * it loads, so the caller does not load the original.
     */
    boolean hookRegistUrl(String url) {
        if (AuthUrls.isRegisterUrl(url)) {
            AmLog.d(TAG, "hookAmebaRegistUrl url = %s", url);
            String buildUrl = AuthUrls.buildRegisterUrl();
            // 生成したURLが元のURLと同じ場合、エラーにする
            if (buildUrl.equals(url)) {
                Solvoria.showToast(Messages.getRegisterErrorMessage());
            } else {
                fragment.loadUrl(buildUrl);
                registerLoaded = true;
                KpiTracker.sendAction(KpiTracker.KpiAction.AMEROKU_ENTRY);
            }
            return true;
        }
        return false;
    }

    /**
     * On the completion page, the login flow is reloaded through the login handler instead of
     * showing the page.
     */
    boolean hookRegistCompleteUrl(LoginWebHandler webViewHelper, String url) {
        if (AuthUrls.isRegisterCompleteUrl(url)) {
            AmLog.d(TAG, "hookAmebaRegistCompleteUrl url = %s", url);
            webViewHelper.reload();
            KpiTracker.sendAction(KpiTracker.KpiAction.AMEROKU_COMPLETED);
            return true;
        }
        return false;
    }

    /**
     * Opens the registration page without waiting for a URL to arrive, and marks it loaded like
     * hookRegistUrl does.
     */
    public void openRegistEntry() {
        String registUrl = AuthUrls.buildRegisterUrl();
        fragment.loadUrl(registUrl);
        registerLoaded = true;
        KpiTracker.sendAction(KpiTracker.KpiAction.AMEROKU_ENTRY);
    }

    /**
     * Only records the mailer KPI; it never consumes the URL, and the caller still opens it
     * externally.
     */
    public static void hookMailerUrl(String url) {
        if (AuthUrls.isRegisterMailUrl(url)) {
            KpiTracker.sendAction(KpiTracker.KpiAction.AMEROKU_MAILER);
        }
    }
}
