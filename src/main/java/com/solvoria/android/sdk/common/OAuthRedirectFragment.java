/*
 * Drives a WebView logout. It loads the logout URL, recognizes a redirect to the logout success
 * URL under either http or https, and deletes the current user when the redirect's parsed
 * parameters make validateError return false.
 */
package com.solvoria.android.sdk.common;

import android.os.Bundle;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.UrlQueryUtil;

import java.util.Map;

/**
 * ログアウトのリダイレクトURLを受け取るフラグメントです。
 * 
 */
abstract class OAuthRedirectFragment extends AbstractOAuthDialogFragment {
	public static final String TAG = OAuthRedirectFragment.class.getSimpleName();

	private String redirectUrl;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// スキームを入れ替えたURLもリダイレクト先として受け付ける
		redirectUrl = AuthUrls.logoutSuccessUrl;
		if (redirectUrl.startsWith("https://")) {
			redirectUrl = redirectUrl.replace("https://", "http://");
		} else if (redirectUrl.startsWith("http://")) {
			redirectUrl = redirectUrl.replace("http://", "https://");
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webview, String url) {
		AmLog.d(TAG, "shouldOverrideUrlLoading url:" + url);
		// While mIsStopLoading is set, every navigation is blocked by returning true; otherwise
		// the WebView loads the URL itself.
		if (mIsStopLoading) {
			AmLog.d(TAG, "shoudOverrideUrlLoading : stopLoading");
			return true;
		}
		return false;
	}

	protected void loadAuthUrl() {
		String url = AuthUrls.buildLogoutUrl();
		getWebView().loadUrl(url);
	}

	protected void loadErrorPage() {
		getWebView().loadDataWithBaseURL(Constants.FRONTEND_SERVER_URL, LogoutHandler.logoutHtml, "text/html", "UTF-8", null);
	}

	/**
	 * リダイレクトURL(logoutSuccessUrl)の処理。エラーがなければログアウト成功とする
	 */
	protected boolean handleRedirectUrl(String url) {
		boolean isHandle = false;
		// redirectUrl is only set in onActivityCreated, so this must run after it. Query and
		// fragment parameters are parsed together into one map.
		if (url.startsWith(AuthUrls.logoutSuccessUrl) || url.startsWith(redirectUrl)) {
			Map<String, String> params = UrlQueryUtil.parseFragmentAndQueryParams(url);

			if (!validateError(params)) {
				logoutSuccess();
				isHandle = true;
			}
		}
		return isHandle;
	}

	/** ログアウト成功時の処理 */
	private void logoutSuccess() {
		Solvoria.getInstance().deleteCurrentUser();
	}
}
