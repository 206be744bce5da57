/*
 * Reads solvoria.properties once, at class initialization, into public static settings used across
 * the SDK: OAuth client values, connection mode, feature switches, timeouts and callback URLs.
 * Boolean settings go through Boolean.parseBoolean, so a key missing under getStringOrNull, or any
 * text other than "true" in some letter case, gives false, while keys read with getStringOrDefault
 * fall back to the shown default. Timeout defaults come from Constants as strings and are parsed
 * with Integer.parseInt, so a non-numeric value makes class initialization fail. Fields and the
 * static block run in source order, which the URL defaults below depend on.
 */
package com.solvoria.android.sdk.common;

import android.text.TextUtils;

import com.solvoria.android.sdk.common.util.ResourceUtils;

import java.util.ResourceBundle;

/**
 * SDKの設定項目を保持する。<br/>設定値はamebame.propertiesから読み込まれます。
 * 
 */
public final class Config {
    /**
     * Private so the class only holds static settings and is never instantiated.
     */
    private Config() {
    }

    /** solvoria.propertiesの設定情報を読み込んだResourceBundle */
    private static final ResourceBundle CONFIG_RESOURCE = ResourceBundleLoader.load("solvoria");

    /** OAuthクライアントID */
    public static final String CLIENT_ID = ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "CLIENT_ID");

    /** OAuthスコープ */
    public static final String SCOPE = ResourceUtils.getString(CONFIG_RESOURCE, "SCOPE");

    /** 接続モード。 (product staging sandbox dev) */
    public static final String MODE = ResourceUtils.getString(CONFIG_RESOURCE, "MODE");

    /** SSO機能有効化 */
    public static final boolean SSO_ENABLE = Boolean.parseBoolean(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "SSO_ENABLE", "false"));

    /** App ID */
    public static final String APP_ID = ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "APP_ID");
    /** URLスキームのサフィックス */
    public static final String SCHEME_SUFFIX = ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "SCHEME_SUFFIX");

    /** (default: false) */
    public static final boolean HOME_APP = Boolean.parseBoolean(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "HOME_APP", "false"));

    /**
     * 各種HTTPリクエストのUser-Agentヘッダ項目に設定する文字列
     */
    public static final String USER_AGENT = ResourceUtils.getString(CONFIG_RESOURCE, "USER_AGENT");

    /** 自動リフレッシュ有効化 */
    public static final boolean AUTO_REFRESH = Boolean.parseBoolean(ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "AUTO_REFRESH"));

    /** 認証で使用するWebViewを表示するか */
    public static final boolean AUTH_DISPLAY_VISIBLE = Boolean.parseBoolean(ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "AUTH_DISPLAY_VISIBLE"));
    /** @see #AUTH_DISPLAY_VISIBLE */
    public static final boolean AUTH_DISPLAY_VISIBLE_EXCEPTING_GET = Boolean.parseBoolean(ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "AUTH_DISPLAY_VISIBLE_EXCEPTING_GET"));

    /** login() 実行後に自動的に bootstrap/status API を呼んで ログインを完了します (default: true) */
    public static final boolean BOOTSTRAP_AUTO_EXECUTE = Boolean.parseBoolean(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "BOOTSTRAP_AUTO_EXECUTE", "true"));

    /** ログイン時のリダイレクト処理に切り替え設定します (default: true) */
    public static final boolean SET_REDIRECT_URL = Boolean.parseBoolean(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "SET_REDIRECT_URL", "true"));

    /** デバッグモード */
    public static final boolean IS_DEBUG = Boolean.parseBoolean(ResourceUtils.getString(CONFIG_RESOURCE, "IS_DEBUG"));

    /** フルスクリーン */
    public static final boolean IS_FULL_SCREEN = Boolean.parseBoolean(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "IS_FULL_SCREEN", "false"));

    /** カスタムログ送信有効化 (default: true) */
    public static final boolean CUSTOM_LOG_ENABLE = Boolean.parseBoolean(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "CUSTOM_LOG_ENABLE", "true"));
    /** カスタムログ送信先の強制設定 (default: false) */
    public static final boolean CUSTOM_LOG_TARGET_FORCE = Boolean.parseBoolean(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "CUSTOM_LOG_TARGET_FORCE", "false"));

    /**
     * 各種設定のデフォルト値 (変更時には solvoria.properties で対応項目を設定する)
     */

    // HTTP 接続タイムアウト
    public static final int CONNECTION_TIMEOUT = Integer.parseInt(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "CONNECTION_TIMEOUT", Constants.DEFAULT_CONNECTION_TIMEOUT));
    // HTTP ソケットタイムアウト
    public static final int SOCKET_TIMEOUT = Integer.parseInt(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "SOCKET_TIMEOUT", Constants.DEFAULT_SOCKET_TIMEOUT));
    // API 通信タイムアウト
    public static final int API_TIMEOUT = Integer.parseInt(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "API_TIMEOUT", Constants.DEFAULT_API_TIMEOUT));
    // OAuth リフレッシュ時タイムアウト
    public static final int REFRESH_TIMEOUT = Integer.parseInt(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "REFRESH_TIMEOUT", Constants.DEFAULT_REFRESH_TIMEOUT));
    // OAuth ログアウト時タイムアウト
    public static final int LOGOUT_TIMEOUT = Integer.parseInt(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "LOGOUT_TIMEOUT", Constants.DEFAULT_LOGOUT_TIMEOUT));
    // OAuth リフレッシュ予約時間の設定
    public static final int REFRESH_INTERVAL = Integer.parseInt(ResourceUtils.getStringOrDefault(CONFIG_RESOURCE, "REFRESH_INTERVAL", Constants.DEFAULT_REFRESH_INTERVAL));

    /** AuthorizeUrl */
    public static final String AUTHORIZE_URL = ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "AUTHORIZE_URL");

    /** DSSO AuthorizeUrl */
    public static final String SSO_AUTHORIZE_URL = ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "SSO_AUTHORIZE_URL");

    /** OAuthリダイレクト先 (default: Constants.OAUTH_SERVER_URL + "login_success") */
    public static String REDIRECT_URL;
    /** コールバック先 (default: Constants.OAUTH_SERVER_URL + "run_success") */
    public static String CALLBACK_URL;
    /** OAuth連携のコールバック先 (default: REDIRECT_URL) */
    public static String CONNECT_CALLBACK_URL;

    /** Accept-Encoding: gzip, deflateをヘッダに付与する (default: false) */
    public static boolean ACCEPT_HEADER_GZIP_DEFLATE;

    static {
        // RedirectUrl
        String redirectUrl = ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "REDIRECT_URL");
        // TextUtils.isEmpty treats null and "" alike, so an absent or blank REDIRECT_URL falls
        // back to the OAuth server URL plus "login_success", appended with no separator, so any
        // slash must come from OAUTH_SERVER_URL. Reading Constants here starts its initialization
        // if it has not run yet, and its static block reads Config.MODE, which is already assigned
        // by this point.
        if (TextUtils.isEmpty(redirectUrl)) {
            REDIRECT_URL = Constants.OAUTH_SERVER_URL + "login_success";
        } else {
            REDIRECT_URL = redirectUrl;
        }

        // CallbackUrl
        String callbackUrl = ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "CALLBACK_URL");
        // Same fallback for CALLBACK_URL, with "run_success" appended to the OAuth server URL
        // instead.
        if (TextUtils.isEmpty(callbackUrl)) {
            CALLBACK_URL = Constants.OAUTH_SERVER_URL + "run_success";
        } else {
            CALLBACK_URL = callbackUrl;
        }

        // ConnectCallbackUrl
        String connectCallbackUrl = ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "CONNECT_CALLBACK_URL");
        // This block must stay after the REDIRECT_URL block. An empty CONNECT_CALLBACK_URL copies
        // REDIRECT_URL, which by then already holds either the configured value or its
        // login_success default.
        if (TextUtils.isEmpty(connectCallbackUrl)) {
            CONNECT_CALLBACK_URL = REDIRECT_URL;
        } else {
            CONNECT_CALLBACK_URL = connectCallbackUrl;
        }

        // Accept-Encoding: gzip, deflate
        String isHeaderGzipDeflate = ResourceUtils.getStringOrNull(CONFIG_RESOURCE, "ACCEPT_HEADER_GZIP_DEFLATE");
        // The empty check gives a blank value an explicit false; any non-empty text other than
        // "true", ignoring case, also gives false through parseBoolean.
        if (TextUtils.isEmpty(isHeaderGzipDeflate)) {
            ACCEPT_HEADER_GZIP_DEFLATE = false;
        } else {
            ACCEPT_HEADER_GZIP_DEFLATE = Boolean.parseBoolean(isHeaderGzipDeflate);
        }
    }
}
