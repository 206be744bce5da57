/*
 * Logs the user out through an AuthRequest web load with a LogoutWebViewClient and no dialog. A
 * full logout loads buildLogoutUrl. Otherwise an inline page, loaded against FRONTEND_SERVER_URL,
 * removes the 'tokens' localStorage entry and navigates to logoutSuccessUrl. The web view client
 * passes each started URL to checkLogoutRedirect, which deletes the current user on a clean
 * redirect and reports an error parameter as an AuthorizationException.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;

import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.AuthorizationException;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.UrlQueryUtil;

import java.util.Map;

class LogoutHandler
{
  static final String TAG = LogoutHandler.class.getSimpleName();

  final private Context appContext;

  /**
   * Holds logoutSuccessUrl with http and https swapped, so the success redirect is recognized over
   * either scheme.
   */
  private static String altBaseUrl;
  protected static final String logoutHtml;

  static
  {
    if(AuthUrls.logoutSuccessUrl.startsWith("https://"))
    {
      altBaseUrl = AuthUrls.logoutSuccessUrl.replace("https://", "http://");
    }
    else
    {
      altBaseUrl = AuthUrls.logoutSuccessUrl.replace("http://", "https://");
    }
    // The script logs the localStorage keys before and after removing 'tokens'; if the removal
    // throws, "?error=unknownError" is added to the callback URL, and validateError then reports
    // that as a failure.
    logoutHtml = "<html><script type=\"text/javascript\">"
        + "function clearLS() {"
        + "try {console.log('localStorage before len:' + localStorage.length);for (var i=0; i<localStorage.length; i++){var k = localStorage.key(i);console.log('localStorage before ' + k);}}catch(e){}"
        + "var callbackUrl = \"" + AuthUrls.logoutSuccessUrl + "\";try{localStorage.removeItem('tokens');}catch(e){callbackUrl = callbackUrl + \"?error=unknownError\";}"
        + "try {console.log('localStorage after len:' + localStorage.length);for (var i=0; i<localStorage.length; i++){var k = localStorage.key(i);console.log('localStorage after ' + k);}}catch(e){}"
        + "location.href = callbackUrl;}"
        + "</script>"
        + "<body onload=\"clearLS()\">logout</body></html>";
  }

  LogoutHandler(Context context)
  {
    this.appContext = context.getApplicationContext();
  }

  public void logout(Solvoria dauth, boolean allLogout, long callbackId)
  {
    LogoutWebViewClient logoutClient = new LogoutWebViewClient(this, callbackId);
    AuthRequest authRequest = new AuthRequest(appContext, logoutClient);
    if(allLogout)
    {
      authRequest.loadUrl(AuthUrls.buildLogoutUrl());
    }
    else
    {
      authRequest.loadHtml(Constants.FRONTEND_SERVER_URL, logoutHtml);
    }
  }

  boolean checkLogoutRedirect(String url, long callbackId)
  {
    boolean result = false;
    // Returns true only for a success URL with no error parameter; a matching URL that carries an
    // error has already been reported as a failure and returns false.
    if (url.startsWith(AuthUrls.logoutSuccessUrl) || url.startsWith(altBaseUrl))
    {
      Map<String, String> params = UrlQueryUtil.parseFragmentAndQueryParams(url);
      if (!validateError(params, callbackId))
      {
        Solvoria.getInstance().deleteCurrentUser();
        result = true;
      }
    }

    return result;
  }

  private boolean validateError(Map<String, String> params, long callbackId)
  {
    boolean result = false;
    String error = params.get("error");
    if (error == null)
    {
      return result;
    }

    result = true;
    String errorDescription = params.get("error_description");
    AmLog.d(TAG, "validateError error : %s , error_description : %s", error, errorDescription);

    AuthorizationException exception = new AuthorizationException(error, errorDescription);
    notifyFailure(exception, callbackId);
    return result;
  }

  void notifyFailure(SolvoriaException exception, long callbackId)
  {
    AmLog.d(TAG, "notifyFailure callbackId : %s %s", callbackId, exception);
    Solvoria.getInstance().notifyCallbackFailure(callbackId, exception);
  }
}
