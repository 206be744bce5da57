/*
 * Answers SSO questions from Config flags, the package manager and a private preference file. It
 * tells whether the host app is installed, whether this app is the host, whether a login type went
 * through SSO, and whether a normal login may use SSO later. isSsoLinked needs both an installed
 * host app and a user id stored by saveUserId.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * SSO(連携先アプリを使ったログイン)の可否を、設定とインストール済みのアプリから判定します。
 */
class SsoHelper {

    /** SSOの連携先アプリ(ホームアプリ)。パッケージ名はストアURLの id から取る */
    static final String SSO_HOST_PACKAGE = Uri.parse(Constants.HOME_APP_MARKET_URL).getQueryParameter("id");

    private static final String PREFERENCE_NAME = "solvoria_sso";
    private static final String KEY_USER_ID = "user_id";

    private final Context context;

    SsoHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** このアプリ自身がSSOの連携先アプリ(ホームアプリ)かどうか。設定 HOME_APP に従う */
    static boolean isSsoHostApp(Context context) {
        return Config.SSO_ENABLE && Config.HOME_APP;
    }

    /** 連携先アプリがインストールされていて、SSOでログインしたことがあるかどうか */
    static boolean isSsoLinked(Context context) {
        // Any stored user id counts as linked, while a missing key returns the null default and
        // means not linked.
        return isSsoAppInstalled(context) && getPreferences(context).getString(KEY_USER_ID, null) != null;
    }

    static boolean isSsoAppInstalled(Context context) {
        // With SSO disabled in Config, the host app counts as absent even when installed, which
        // also makes isSsoLinked false.
        if (!Config.SSO_ENABLE) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is the not-installed answer.
            context.getPackageManager().getPackageInfo(SSO_HOST_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** SSOを経由したログインかどうか */
    static boolean isSsoLogin(int loginType) {
        return loginType == LoginFlow.LOGIN_TYPE_SSO_APP || loginType == LoginFlow.LOGIN_TYPE_SSO_BROWSER;
    }

    /** 通常のログインでも、次回からSSOを使えるかどうか */
    static boolean isSsoAvailable(int loginType) {
        return Config.SSO_ENABLE && loginType == LoginFlow.LOGIN_TYPE_NORMAL;
    }

    /** ログインしたユーザを、SSOで連携済みのユーザとして保存する */
    void saveUserId() {
        String userId = Solvoria.getInstance().getLoginUserId();
        // commit() writes synchronously, so a later isSsoLinked call sees the id.
        getPreferences(context).edit().putString(KEY_USER_ID, userId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
