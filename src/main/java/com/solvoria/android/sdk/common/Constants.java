/*
 * Picks an environment-specific resource bundle from Config.MODE and exposes the server URLs,
 * domains, cookie names, default timeouts and key material read from it, all fixed at class
 * initialization. Initializing this class reads Config.MODE first, so Config is initialized before
 * any field below is loaded. The timeout defaults are kept as strings and parsed by Config. The
 * last group of fields is filled once from CryptUtil, KeyBytes and KeyStrings.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.util.ResourceUtils;

import java.util.List;
import java.util.ResourceBundle;

/**
 * SDKで利用する設定情報を定義する。
 * 
 */
public final class Constants {
	/**
	 * Private constructor: only static members are used.
	 */
	private Constants() {
	}

	/** solvoriaConfig_???.propertiesの設定情報を読み込んだResourceBundle */
	private static ResourceBundle sConstantsResource;
	static {
		// This block must come before the field initializers, because they all read
		// sConstantsResource and static initialization runs in source order.
		if ("product".equals(Config.MODE)) {
			// Each branch loads a bundle named solvoriaConfig_ followed by the mode, so adding a
			// mode needs both a branch and a matching properties file.
			sConstantsResource = ResourceBundleLoader.load("solvoriaConfig_product");
		} else if ("staging".equals(Config.MODE)) {
			sConstantsResource = ResourceBundleLoader.load("solvoriaConfig_staging");
		} else if ("sandbox".equals(Config.MODE)) {
			sConstantsResource = ResourceBundleLoader.load("solvoriaConfig_sandbox");
		} else if ("dev".equals(Config.MODE)) {
			sConstantsResource = ResourceBundleLoader.load("solvoriaConfig_dev");
		} else {
			// Any other MODE, including a missing one that leaves it null, loads the staging
			// bundle, so a misspelled mode such as "prod" targets staging without any error.
			sConstantsResource = ResourceBundleLoader.load("solvoriaConfig_staging");
		}
	}

	/** OAuthサーバURL */
	final static String OAUTH_SERVER_URL = ResourceUtils.getString(sConstantsResource, "OAUTH_SERVER_URL");
	/** DAUTHサーバURL */
	final static String DAUTH_SERVER_URL = ResourceUtils.getString(sConstantsResource, "DAUTH_SERVER_URL");
	/** OAuthサーバドメイン */
	final static String OAUTH_SERVER_DOMAIN = ResourceUtils.getString(sConstantsResource, "OAUTH_SERVER_DOMAIN");
	/** DAUTHサーバドメイン */
	final static String DAUTH_SERVER_DOMAIN = ResourceUtils.getString(sConstantsResource, "DAUTH_SERVER_DOMAIN");
	/** ユーザ用ドメイン */
	public final static String USER_AMEBA_DOMAIN = ResourceUtils.getString(sConstantsResource, "USER_AMEBA_DOMAIN");
	/** ドメイン */
	public final static String AMEBA_DOMAIN = ResourceUtils.getString(sConstantsResource, "AMEBA_DOMAIN");
	/** PCookieのドメインリスト */
	final static List<String> P_COOKIE_DOMAIN_LIST = ResourceUtils.getStringList(sConstantsResource, "P_COOKIE_DOMAIN_LIST");

	/** DSSOサーバURL */
	final static String DSSO_SERVER_URL = ResourceUtils.getString(sConstantsResource, "DSSO_SERVER_URL");
	/** DSSOドメイン */
	final static String DSSO_DOMAIN = ResourceUtils.getString(sConstantsResource, "DSSO_DOMAIN");
	/** DSSOクライアントID */
	final static String DSSO_CLIENT_ID = ResourceUtils.getString(sConstantsResource, "DSSO_CLIENT_ID");
	/** APIサーバURL */
	public final static String API_SERVER_URL = ResourceUtils.getString(sConstantsResource, "API_SERVER_URL");
	/** トラッキングサーバURL */
	public final static String TRACK_SERVER_URL = ResourceUtils.getString(sConstantsResource, "TRACK_SERVER_URL");
	/** フロントエンドのサーバURL */
	public final static String FRONTEND_SERVER_URL = ResourceUtils.getString(sConstantsResource, "FRONTEND_SERVER_URL");
	/** 課金画面URL */
	public final static String PURCHASE_URL = ResourceUtils.getString(sConstantsResource, "PURCHASE_URL");
	/** 課金APIのURL */
	public final static String PURCHASE_API_URL = ResourceUtils.getString(sConstantsResource, "PURCHASE_API_URL");

	/** ユーザ登録画面URL */
	final static String AMEBA_REGIST_URL = ResourceUtils.getString(sConstantsResource, "AMEBA_REGIST_URL");
	/** ユーザ登録完了画面URL */
	final static String AMEBA_REGIST_COMPLETE_URL = ResourceUtils.getString(sConstantsResource, "AMEBA_REGIST_COMPLETE_URL");

	/** チケットCookie名 */
	final static String TICKET_COOKIE_NAME = ResourceUtils.getString(sConstantsResource, "TICKET_COOKIE_NAME");

	/** カスタムログサーバURL */
	public final static String CUSTOM_LOG_SERVER_URL = ResourceUtils.getString(sConstantsResource, "CUSTOM_LOG_SERVER_URL");

	/**
	 * These raw strings are handed to Config, which parses them with Integer.parseInt and uses
	 * them when solvoria.properties has no override. The refresh interval is read under
	 * REFRESH_INTERVAL, without the DEFAULT_ prefix the others use.
	 */
	final static String DEFAULT_REFRESH_INTERVAL = ResourceUtils.getString(sConstantsResource, "REFRESH_INTERVAL");
	final static String DEFAULT_CONNECTION_TIMEOUT = ResourceUtils.getString(sConstantsResource, "DEFAULT_CONNECTION_TIMEOUT");
	final static String DEFAULT_SOCKET_TIMEOUT = ResourceUtils.getString(sConstantsResource, "DEFAULT_SOCKET_TIMEOUT");
	final static String DEFAULT_API_TIMEOUT = ResourceUtils.getString(sConstantsResource, "DEFAULT_API_TIMEOUT");
	final static String DEFAULT_REFRESH_TIMEOUT = ResourceUtils.getString(sConstantsResource, "DEFAULT_REFRESH_TIMEOUT");
	final static String DEFAULT_LOGOUT_TIMEOUT = ResourceUtils.getString(sConstantsResource, "DEFAULT_LOGOUT_TIMEOUT");

	/** IDファイル名プレフィックス */
	final static String ID_FILE_NAME_PREFIX = "Id_";

	/** OAuthトークン保存用のファイル名プレフィックス */
	final static String OAUTH_TOKEN_FILE_NAME_PREFIX = "Solvoria_OAuthToken_";

	/** ホームアプリのGooglePlayURL */
	final static String HOME_APP_MARKET_URL = "market://details?id=com.example.home";

	/**
	 * Filled once when this class initializes. Each array field hands every reader the same array
	 * object, so writing into one changes it for all later users.
	 */
	final static byte[] signingKey = CryptUtil.getSigningKey();
	final static byte[] cipherKey = KeyBytes.getCipherKey();
	final static byte[] ivBytes = KeyBytes.getIv();
	final static byte[] saltBytes = KeyBytes.getSalt();
	final static byte[] nonceBytes = KeyBytes.getNonce();
	/**
	 * Strings from KeyStrings and, below, CryptUtil are likewise fetched once and held for the
	 * life of the class.
	 */
	final static String appSecret = KeyStrings.getAppSecret();
	final static String appToken = KeyStrings.getAppToken();
	final static String deviceKey = KeyStrings.getDeviceKey();
	final static String sessionKey = KeyStrings.getSessionKey();
	final static String hashSalt = KeyStrings.getHashSalt();
	final static String userKey = KeyStrings.getUserKey();
	final static String keyHeader = CryptUtil.getKeyHeader();
	final static String keyFooter = CryptUtil.getKeyFooter();
	final static String checksum = CryptUtil.getChecksum();
	final static String digest = CryptUtil.getDigest();
	final static String tokenSeed = CryptUtil.getTokenSeed();
	final static String tokenPrefix = CryptUtil.getTokenPrefix();
}
