/*
 * Builds the URLs the SDK's web flows load and classifies URLs by their start. Every authorize URL
 * goes through getAuthorizeBaseUrl and buildQueryString, which read the client id and scope from
 * Solvoria.getInstance() and the redirect and home-app settings from Config. getLoginUrl picks the
 * login type and extra parameters from the SSO state. The register, connect-add, bridge, sso/top
 * and logout builders each append their own fixed path and parameters. The is- methods are prefix
 * or host tests against Constants and Config values.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

final class AuthUrls
{
  /**
   * Passed as the callback by buildLogoutUrl; LogoutHandler matches redirects against it and
   * against its other-scheme form.
   */
  protected static final String logoutSuccessUrl = Constants.FRONTEND_SERVER_URL + "api/native/logout_success";

  public static String getLoginUrl(Context context, int defaultLoginType, Map<String, String> reqParams)
  {
    // The SSO rules apply only when Config.SSO_ENABLE is set and this app is not the SSO host;
    // otherwise the requested type is used unchanged.
    if ((Config.SSO_ENABLE) && (!SsoHelper.isSsoHostApp(context)))
    {
      if (SsoHelper.isSsoLinked(context))
      {
        // With an SSO link, type=sso_app is added, into the caller's own map when one is given,
        // and the requested login type is kept.
        if (reqParams == null) reqParams = new HashMap<String, String>();
        reqParams.put("type", "sso_app");
        return buildAuthorizeUrl(defaultLoginType, reqParams);
      }
      // Without an SSO link the type becomes 0, so no provider_id is sent, while reqParams pass
      // through unchanged.
      return buildAuthorizeUrl(0, reqParams);

    }

    return buildAuthorizeUrl(defaultLoginType, reqParams);
  }

  public static String buildAuthorizeUrl(int loginType, Map<String, String> reqParams)
  {
    String authorizeUrl = getAuthorizeBaseUrl();
    String queryString = buildQueryString(loginType, reqParams);
    // The query is never empty, since buildQueryString always sets client_id, scope and
    // response_type.
    return authorizeUrl + "?" + queryString;
  }

  public static String buildNoLoginAuthorizeUrl()
  {
    String authorizeUrl = getAuthorizeBaseUrl();
    String queryString = buildQueryString(0, null);
    // Uses login type 0, so no provider is named, with login=false appended after the encoded
    // query; buildDefaultAuthorizeUrl is the same without that flag.
    return authorizeUrl + "?" + queryString + "&login=false";
  }

  public static String buildUserCheckUrl()
  {
    Solvoria dauth = Solvoria.getInstance();
    return Constants.DAUTH_SERVER_URL + "user/check?client_id=" + dauth.getClientId() + "&scope=" + dauth.getScope();
  }

  public static String getAuthorizeBaseUrl() {
    String baseUrl = Config.AUTHORIZE_URL;
    // A non-empty Config.AUTHORIZE_URL replaces the default server path.
    if (TextUtils.isEmpty(baseUrl)) {
      baseUrl = Constants.DAUTH_SERVER_URL + "authorize";
    }
    return baseUrl;
  }

  public static String buildSsoTopUrl(String callback)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(Constants.DSSO_SERVER_URL);
    sb.append("sso/top");
    String callbackEnc = UrlUtil.urlEncode(callback, "UTF-8");
    // When UrlUtil.urlEncode returns null, the bare sso/top URL is returned with no query.
    if (callbackEnc != null)
    {
      sb.append("?");
      sb.append("callback=");
      sb.append(callbackEnc);
    }

    return sb.toString();
  }

  public static String buildBridgeUrl(String handStamp)
  {
    Solvoria dauth = Solvoria.getInstance();

    StringBuilder sb = new StringBuilder();
    sb.append(Constants.DAUTH_SERVER_URL);
    sb.append("bridge");

    // A null handStamp gives the bare bridge URL; otherwise four parameters follow, and only the
    // callback value is URL-encoded here.
    if (handStamp != null) {
      sb.append("?");
      sb.append("hand_stamp=").append(handStamp);
      sb.append("&client_id=").append(Constants.DSSO_CLIENT_ID);
      sb.append("&callback_client=").append(dauth.getClientId());
      sb.append("&callback=").append(UrlUtil.urlEncode(Config.REDIRECT_URL, "UTF-8"));
    }

    return sb.toString();
  }

  public static boolean isSsoLoginUrl(String url)
  {
    return url.startsWith(Constants.DSSO_SERVER_URL + "sso/login");
  }

  public static boolean isSsoChangeUserUrl(String url)
  {
    return url.startsWith(Constants.DSSO_SERVER_URL + "sso/change/user");
  }

  public static boolean isOAuthChangeUserUrl(String url)
  {
    return (url.startsWith(Constants.OAUTH_SERVER_URL + "sso/change/user")) || (url.startsWith(Constants.DAUTH_SERVER_URL + "sso/change/user"));
  }

  static String buildDefaultAuthorizeUrl()
  {
    String authorizeUrl = getAuthorizeBaseUrl();
    String queryString = buildQueryString(0, null);
    return authorizeUrl + "?" + queryString;
  }

  public static boolean isSsoDownloadUrl(String url)
  {
    return (url.startsWith(Constants.OAUTH_SERVER_URL + "sso/download")) || (url.startsWith(Constants.DAUTH_SERVER_URL + "sso/download"));
  }

  public static String buildQueryString(int loginType, Map<String, String> reqParams)
  {
    Solvoria dauth = Solvoria.getInstance();
    Map<String, String> params = new HashMap<String, String>();

    params.put("client_id", dauth.getClientId());
    params.put("scope", dauth.getScope());
    // redirect_uri is sent only when Config.SET_REDIRECT_URL is on and REDIRECT_URL is non-empty.
    if ((Config.SET_REDIRECT_URL) && (!TextUtils.isEmpty(Config.REDIRECT_URL)))
    {
      params.put("redirect_uri", Config.REDIRECT_URL);
    }
    params.put("response_type", "token");
    // Types 1 to 6 each add a provider_id, plus a frm_id in a Config.HOME_APP build; 0 or any
    // other value adds neither.
    switch (loginType)
    {
      case 1:
        params.put("provider_id", "ameba");
        if (Config.HOME_APP)
        {
          params.put("frm_id", "c.amm-app_l.dr-home_r.amm-login");
        }
        break;
      case 2:
        params.put("provider_id", "facebook");
        if (Config.HOME_APP)
        {
          params.put("frm_id", "c.amm-app_l.dr-connect_r.amm-fb");
        }
        break;
      case 3:
        params.put("provider_id", "twitter");
        if (Config.HOME_APP)
        {
          params.put("frm_id", "c.amm-app_l.dr-connect_r.amm-tw");
        }
        break;
      case 4:
        params.put("provider_id", "mixi");
        if (Config.HOME_APP)
        {
          params.put("frm_id", "c.amm-app_l.dr-connect_r.amm-mx");
        }
        break;
      case 5:
        params.put("provider_id", "google");
        if (Config.HOME_APP)
        {
          params.put("frm_id", "c.amm-app_l.dr-connect_r.amm-gl");
        }
        break;
      case 6:
        params.put("provider_id", "yahoo");
        if (Config.HOME_APP)
        {
          params.put("frm_id", "c.amm-app_l.dr-connect_r.amm-yh");
        }
        break;
      default:
        break;
    }if ((reqParams != null) && (!reqParams.isEmpty()))
    {
      // Caller parameters go in last, so they override any key set above; for example, reqParams
      // {"scope":"x"} replaces Solvoria's scope, and a provider_id entry replaces the one picked
      // by loginType.
      params.putAll(reqParams);
    }

    // The HashMap gives the query parameters no fixed order.
    return UrlUtil.convertMapToQueryString(params, "UTF-8");
  }

  public static boolean isRegisterUrl(String url)
  {
    // URLs carrying frmid=3419, which buildRegisterUrl puts into its own URLs, are excluded even
    // though they start with the register prefix.
    return (url.startsWith(Constants.AMEBA_REGIST_URL)) && (!url.contains("frmid=3419"));
  }

  /**
   * True when the URL has the scheme and authority of Constants.AMEBA_REGIST_URL.
   */
  static boolean isRegisterSiteUrl(String url)
  {
    Uri site = Uri.parse(Constants.AMEBA_REGIST_URL);
    Uri uri = Uri.parse(url);
    return site.getScheme().equalsIgnoreCase(uri.getScheme()) && site.getEncodedAuthority().equalsIgnoreCase(uri.getEncodedAuthority());
  }

  public static String buildRegisterUrl()
  {
    StringBuffer url = new StringBuffer(Constants.AMEBA_REGIST_URL);
    url.append("?frmid=3419&v=android-");
    url.append(UrlUtil.urlEncode(Solvoria.getSdkVersion(), "UTF-8"));
    // ex2 is appended unencoded, and a missing APP_ID or SCHEME_SUFFIX surfaces here as
    // buildRegisterParam's IllegalStateException.
    url.append("&ex2=").append(buildRegisterParam());
    return url.toString();
  }

  public static String buildRegisterParam()
  {
    String appId = Config.APP_ID;
    String schemeSuffix = Config.SCHEME_SUFFIX;
    // Both values must be non-null; for example, APP_ID "123" with SCHEME_SUFFIX "dev" gives
    // "amb123dev".
    if ((appId == null) || (schemeSuffix == null)) {
      throw new IllegalStateException("cant find in APP_ID or SCHEME_SUFFIX in solvoria.properties.");
    }

    StringBuffer param = new StringBuffer("amb");
    param.append(appId);
    param.append(schemeSuffix);
    return param.toString();
  }

  public static String buildRegisterPageUrl()
  {
    return Constants.FRONTEND_SERVER_URL + "#register?callback=" + Config.CALLBACK_URL;
  }

  public static boolean isRegisterCompleteUrl(String url)
  {
    return url.startsWith(Constants.AMEBA_REGIST_COMPLETE_URL);
  }

  public static boolean isRegisterMailUrl(String url)
  {
    return url.startsWith("mailto:registsp-3419-amb");
  }

  public static boolean isRedirectUrl(String url)
  {
    // startsWith throws NullPointerException when its argument is null, so the Config value and
    // the url must be non-null in these prefix tests.
    return url.startsWith(Config.REDIRECT_URL);
  }

  public static boolean isCallbackUrl(String url)
  {
    return url.startsWith(Config.CALLBACK_URL);
  }

  public static boolean isConnectCallbackUrl(String url)
  {
    return url.startsWith(Config.CONNECT_CALLBACK_URL);
  }

  public static String buildConnectAddUrl(Solvoria dauth, int loginType)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(Constants.DAUTH_SERVER_URL);
    sb.append("connect/add/");
    // An unknown type leaves the provider segment empty; for example, client id "abc" with type 0
    // ends in "connect/add//abc".
    switch (loginType)
    {
      case 1:
        sb.append("ameba");
        break;
      case 2:
        sb.append("facebook");
        break;
      case 3:
        sb.append("twitter");
        break;
      case 4:
        sb.append("mixi");
        break;
      case 5:
        sb.append("google");
        break;
      case 6:
        sb.append("yahoo");
        break;
      default:
        break;
    }
    sb.append("/");
    try
    {
      // Java always supports UTF-8, so in practice the catch never leaves the id out.
      String clientId = URLEncoder.encode(dauth.getClientId(), "UTF-8");
      sb.append(clientId);
    }
    catch (UnsupportedEncodingException e) {
    }
    return sb.toString();
  }

  static boolean isAmebaOAuthCallbackUrl(String url)
  {
    // Rewrites "http:" to "https:" so the callback still matches over https when
    // FRONTEND_SERVER_URL is http; an https value passes through unchanged.
    return url.startsWith(Constants.FRONTEND_SERVER_URL.replace("http:", "https:") + "oauth/ameba/callback");
  }

  static String buildLogoutUrl()
  {
    StringBuffer url = new StringBuffer();
    url.append(Constants.FRONTEND_SERVER_URL);
    url.append("logout");
    try {
      url.append("?callback=");
      // The encoded logoutSuccessUrl is the page LogoutHandler waits for to confirm the logout.
      String encodedLogoutUrl = URLEncoder.encode(logoutSuccessUrl, "UTF-8");
      url.append(encodedLogoutUrl);
    } catch (UnsupportedEncodingException e) {
    }
    return url.toString();
  }
}
