/*
 * Decides, URL by URL, what the login WebView does. Each hook either handles the URL and returns
 * true, or returns false so the next check or the WebView goes on. Handling usually means loading
 * another page or passing tokens to LoginFlow. attach must run before any hook that uses the
 * activity or the flow, and start loads the first page. SSO is on only when Config.SSO_ENABLE
 * holds and the caller did not disable it.
 */
package com.solvoria.android.sdk.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.UrlQueryUtil;

import java.util.Map;

/**
 * ログイン画面のWebViewで読み込むURLを判定します。<br/>
 * hook*Url はURLを処理した場合にtrueを返します。
 */
class LoginWebHandler {
    private static final String TAG = LoginWebHandler.class.getSimpleName();

    private final LoginDialogFragment fragment;
    private final String startUrl;
    private final boolean ssoEnabled;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FragmentActivity activity;
    private LoginFlow flow;
    private boolean startPending;

    LoginWebHandler(LoginDialogFragment fragment, String startUrl, boolean disableSso) {
        this.fragment = fragment;
        this.startUrl = startUrl;
        this.ssoEnabled = Config.SSO_ENABLE && !disableSso;
    }

    void attach(FragmentActivity activity) {
        this.activity = activity;
        // The flow is made here because it needs the activity as its context. Until attach runs,
        // flow and activity are null.
        flow = new LoginFlow(fragment, activity, ssoEnabled);
    }

    void start() {
        AmLog.d(TAG, "start url : %s", startUrl);
        // Lets hookStartUrl count LOGIN_START once per start, not again on reloads of the same
        // page.
        startPending = true;
        fragment.loadUrl(startUrl);
    }

    /** ログイン画面を開き直す。呼び出し元がこの後で読み込みを止めることがあるため、次の処理で読み込む */
    void reload() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.loadUrl(startUrl);
            }
        });
    }

    void onPageFinished() {
        // 止めたページの読み込みが終わったので、以降の遷移は通常どおり扱う
        fragment.mIsStopLoading = false;
    }

    /** ログイン画面の読み込み開始を計測する */
    boolean hookStartUrl(String url) {
        // Any URL beginning with the start URL matches, so added query text still counts. The
        // method always returns false so loading goes on.
        if (startPending && url.startsWith(startUrl)) {
            startPending = false;
            KpiTracker.sendAction(KpiTracker.KpiAction.LOGIN_START);
        }
        return false;
    }

    /** SSOのログイン画面は、連携先アプリがあればそのアプリで開く */
    boolean hookSsoUrl(String url) {
        if (!ssoEnabled || !(AuthUrls.isSsoLoginUrl(url) || AuthUrls.isSsoChangeUserUrl(url))) {
            return false;
        }
        // With the SSO app installed, the page opens in that app and the WebView load is
        // cancelled. The login resumes through handleIntent.
        if (SsoHelper.isSsoAppInstalled(activity)) {
            flow.loginType = LoginFlow.LOGIN_TYPE_SSO_APP;
            KpiTracker.sendTap(KpiTracker.SsoTapEvent.SSO_STARTED, KpiTracker.LoginMode.SSO_AMEBA_APP);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(SsoHelper.SSO_HOST_PACKAGE);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                fragment.showInvalidAppDialog();
            }
            return true;
        }
        // Without the app, the WebView keeps loading. The browser mode is recorded and counted
        // only on the first SSO URL.
        if (flow.loginType != LoginFlow.LOGIN_TYPE_SSO_BROWSER) {
            flow.loginType = LoginFlow.LOGIN_TYPE_SSO_BROWSER;
            KpiTracker.sendTap(KpiTracker.SsoTapEvent.SSO_STARTED, KpiTracker.LoginMode.SSO_BROWSER);
        }
        return false;
    }

    /** ユーザの切り替えは、自動ログインしない認可画面で行う */
    boolean hookAuthorizeUrl(String url) {
        if (!AuthUrls.isOAuthChangeUserUrl(url)) {
            return false;
        }
        fragment.loadUrl(AuthUrls.buildNoLoginAuthorizeUrl());
        return true;
    }

    /** SSOを使わない場合、SSOサーバの画面は通常の認可画面に置き換える */
    boolean hookDssoUrl(String url) {
        if (ssoEnabled || !url.startsWith(Constants.DSSO_SERVER_URL)) {
            return false;
        }
        fragment.loadUrl(AuthUrls.buildDefaultAuthorizeUrl());
        return true;
    }

    /** リダイレクトURLのトークン(またはエラー)を受け取る */
    boolean hookTokenUrl(String url) {
        if (!AuthUrls.isRedirectUrl(url) && !AuthUrls.isConnectCallbackUrl(url)) {
            return false;
        }
        Map<String, String> params = UrlQueryUtil.parseFragmentAndQueryParams(url);
        // The error has already been reported, and returning true keeps the page from loading.
        if (fragment.validateError(params)) {
            return true;
        }
        String accessToken = Uri.decode(params.get("access_token"));
        // With neither an error nor an access token, the URL is not handled and loading goes on.
        if (accessToken == null) {
            return false;
        }
        flow.onHookRedirectUrl(accessToken, Uri.decode(params.get("refresh_token")),
                Uri.decode(params.get("expires_in")));
        return true;
    }

    /** 外部サービスでの認証から戻ったら、ログイン画面を開き直す */
    boolean hookReloadUrl(String url) {
        if (!AuthUrls.isAmebaOAuthCallbackUrl(url)) {
            return false;
        }
        reload();
        return true;
    }

    /** プロフィール登録の完了。トークンは保存済みなので graph/me からやり直す */
    boolean hookCallbackUrl(String url) {
        if (!AuthUrls.isCallbackUrl(url)) {
            return false;
        }
        KpiTracker.sendAction(KpiTracker.KpiAction.PROFILE_COMPLETED);
        flow.requestGraphMe();
        return true;
    }

    /** SSOの連携先アプリから戻ったとき、受け取った hand_stamp でログインを続ける */
    boolean handleIntent(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        // getQueryParameter works only on hierarchical URIs, so opaque ones are turned away first.
        if (!ssoEnabled || uri == null || !uri.isHierarchical()) {
            return false;
        }
        String handStamp = uri.getQueryParameter("hand_stamp");
        if (handStamp == null) {
            return false;
        }
        fragment.loadUrl(AuthUrls.buildBridgeUrl(handStamp));
        return true;
    }
}
