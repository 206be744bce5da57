/*
 * Drives the authorization dialogs and keeps the stored login state. Each show method first asks
 * canOpenDialog, and showAddConnect and showLogout also look for a fragment already under
 * "dialog_tag". A blocked request is reported as a ConflictAuthorizationException through
 * Solvoria's callback for that id. Otherwise a Runnable task capturing the arguments is passed to
 * runOnUiThread, and that task later shows its fragment under "dialog_tag". The OAuth token and
 * the user id are kept per client id in internal text files encrypted with CryptUtil, read back by
 * the load methods, and blanked by clearAuthData together with the session.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.exception.ConflictAuthorizationException;
import com.solvoria.android.sdk.common.exception.CryptException;
import com.solvoria.android.sdk.common.http.ApiExecutor;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.JsonUtils;
import com.solvoria.android.sdk.common.util.TextFileUtils;
import com.solvoria.android.sdk.common.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AuthDialogLogic extends AbstractDialogLogic
{
  public static final String TAG = AuthDialogLogic.class.getSimpleName();

  Context context;

  AuthDialogLogic(Context context)
  {
    // Keeps only the application context, so this object does not hold on to whichever Activity or
    // other Context was passed in.
    this.context = context.getApplicationContext();
  }

  public void showLogin(Solvoria dauth, int loginType, FragmentManager fragmentManager, long callbackId, CustomWebDialog customDialog, Map<String, String> reqParams, boolean withLogout, boolean disableSso)
  {
    // A conflict is reported through the callback instead of being thrown, and no task is
    // scheduled; unlike showAddConnect and showLogout, this method does not look up a "dialog_tag"
    // fragment.
    if (!canOpenDialog())
    {
      Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dialog conflicts."));
    }
    else
      showLoginOnUiThread(dauth, loginType, fragmentManager, callbackId, customDialog, reqParams, withLogout, disableSso, false);
  }

  /**
   * Same as showLogin with loginType 0, no extra parameters, withLogout and disableSso false, and
   * isAmebaRegist true.
   */
  public void showLoginDialog(final Solvoria dauth, final FragmentManager fragmentManager, final long callbackId, final CustomWebDialog customDialog)
  {
    if (!canOpenDialog())
    {
      Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dialog conflicts."));
    }
    else
      showLoginOnUiThread(dauth, 0, fragmentManager, callbackId, customDialog, null, false, false, true);
  }

  /**
   * Passes the launching intent of a newly created activity to RegisterHookHandler; a null
   * activity or intent does nothing, and the handler's boolean result is dropped.
   */
  public void handleActivityCreate(FragmentActivity activity)
  {
    if (activity != null)
    {
      Intent intent = activity.getIntent();
      if (intent != null)
      {
        AmLog.d(TAG, "onCreate : %s", intent);

        RegisterHookHandler.handleErrorIntent(intent);
      }
    }
  }

  /**
   * Routes the intent to the login dialog fragment when one is showing under "dialog_tag", else to
   * RegisterHookHandler, and returns that call's result; returns false when the activity or intent
   * is null.
   */
  public boolean checkLoginCallback(FragmentActivity activity, Intent intent) {
    boolean result = false;
    if ((activity != null) && (intent != null)) {
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      Fragment fragment = fragmentManager.findFragmentByTag("dialog_tag");
      if ((fragment instanceof LoginDialogFragment)) {
        LoginDialogFragment dialogFragment = (LoginDialogFragment)fragment;
        result = dialogFragment.handleNewIntent(intent);
      }
      else
      {
        result = RegisterHookHandler.handleErrorIntent(intent);
      }
    }
    return result;
  }

  private void showLoginOnUiThread(Solvoria dauth, int loginType, FragmentManager fragmentManager, long callbackId, CustomWebDialog customDialog, Map<String, String> reqParams, boolean withLogout, boolean disableSso, boolean isAmebaRegist)
  {
    // The task only captures the arguments; the login URL, the SSO cookie and the fragment are all
    // produced later in its run method.
    Runnable showDialogTask = new ShowLoginDialogTask(this, loginType, reqParams, callbackId, customDialog, withLogout, disableSso, isAmebaRegist, fragmentManager);
    runOnUiThread(showDialogTask);
  }

  public void showAddConnect(Solvoria dauth, int loginType, FragmentManager fragmentManager, long callbackId, CustomWebDialog customDialog)
  {
    if (!canOpenDialog())
    {
      Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dailog conflicts."));
    }
    else if (fragmentManager.findFragmentByTag("dialog_tag") != null)
    {
      Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dailog conflicts."));
    }
    else
      showAddConnectOnUiThread(dauth, loginType, fragmentManager, callbackId, customDialog);
  }

  private void showAddConnectOnUiThread(Solvoria dauth, int loginType, FragmentManager fragmentManager, long callbackId, CustomWebDialog customDialog)
  {
    Runnable showDialogTask = new ShowAddConnectDialogTask(this, dauth, loginType, callbackId, customDialog, fragmentManager);
    runOnUiThread(showDialogTask);
  }

  public void showLogout(Solvoria dauth, boolean allLogout, FragmentManager fragmentManager, long callbackId)
  {
    if (!canOpenDialog())
    {
      Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dailog conflicts."));
    }
    else if (fragmentManager.findFragmentByTag("dialog_tag") != null)
    {
      Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dailog conflicts."));
    }
    else
      showLogoutOnUiThread(dauth, allLogout, fragmentManager, callbackId);
  }

  /**
   * Logs out without a dialog: a fresh LogoutHandler runs its own web request and reports to the
   * callback id itself.
   */
  public void logout(Solvoria dauth, boolean allLogout, long callbackId)
  {
    LogoutHandler logoutHandler = new LogoutHandler(context);
    logoutHandler.logout(dauth, allLogout, callbackId);
  }

  public void setOAuthToken(String token, String secretToken, String expiresIn)
  {
    // A null token or secret leaves the stored state untouched.
    if ((token == null) || (secretToken == null))
      return;

    Solvoria dauth = Solvoria.getInstance();
    OAuthToken oAuthToken = loadOAuthToken(dauth);
    // Replaces the token only when none can be loaded, the loaded one has expired, or its access
    // token differs; passing the same unexpired access token again writes nothing, and its
    // expiresIn is ignored.
    if ((oAuthToken == null) || (oAuthToken.isExpired()) || (!token.equals(oAuthToken.getAccessToken())))
    {
      long expire = OAuthToken.computeExpire(expiresIn);
      oAuthToken = new OAuthToken(token, secretToken, expire);
      dauth.setOAuthToken(oAuthToken);
      // Only an SSO host app copies the new token into its session; other apps just set it on
      // Solvoria.
      if (SsoHelper.isSsoHostApp(context))
      {
        SessionManager sessionManager = new SessionManager(context, Solvoria.getInstance());
        sessionManager.saveSession();
      }
    }
  }

  /**
   * Answers from the SessionManager session, not from the token file read by loadOAuthToken.
   */
  public boolean isLoggedIn() {
    SessionManager sessionManager = new SessionManager(context, Solvoria.getInstance());
    return sessionManager.hasSession();
  }

  public void setBasicAuth(String host, int port, String realm, String user, String password)
  {
    WebView webView = new WebView(context);
    webView.setHttpAuthUsernamePassword(host, realm, user, password);
    // Stores the credentials a second time under "host:port", so a lookup keyed with the port,
    // such as "host:8443", finds them as well as the bare host.
    webView.setHttpAuthUsernamePassword(host + ":" + port, realm, user, password);
    // The WebView exists only to reach the credential store and is destroyed at once; ApiExecutor
    // then receives the same credentials for API calls.
    webView.destroy();
    ApiExecutor.setBasicAuthorize(host, port, user, password);
  }

  public void showToast(final String message) {
    ToastUtils.showToast(context, message);
  }

  private void showLogoutOnUiThread(final Solvoria dauth, final boolean allLogout, final FragmentManager fragmentManager, final long callbackId)
  {
    Runnable showDialogTask = new ShowLogoutDialogTask(this, allLogout, callbackId, fragmentManager);
    runOnUiThread(showDialogTask);
  }

  /**
   * The file name is "Solvoria_OAuthToken_" plus the client id. loadOAuthToken and clearAuthData
   * build the same name.
   */
  boolean storeOAuthToken(Solvoria dauth, OAuthToken auth)
  {
    String json = JsonUtils.toJson(auth);
    // A null or empty JSON string skips encryption and is written as it stands.
    if (!TextUtils.isEmpty(json))
      try
      {
        json = CryptUtil.encrypt(json);
      }
      catch (CryptException e) {
      }
    String fileName = "Solvoria_OAuthToken_" + dauth.getClientId();
    boolean result = TextFileUtils.writeInternalFile(context, fileName, json);
    return result;
  }

  /**
   * Returns null when the file content is null or empty, as clearAuthData leaves it, or when
   * decryption throws; the file name must match the one storeOAuthToken builds.
   */
  OAuthToken loadOAuthToken(Solvoria dauth)
  {
    OAuthToken auth = null;
    String fileName = "Solvoria_OAuthToken_" + dauth.getClientId();
    String json = TextFileUtils.readInternalFile(context, fileName);

    if (!TextUtils.isEmpty(json)) {
      try {
        json = CryptUtil.decrypt(json);
        auth = JsonUtils.fromJson(json, OAuthToken.class);
      } catch (CryptException e) {
        AmLog.d(TAG, "loadOAuthToken failure. ", e);
      }
    }
    return auth;
  }

  /**
   * Uses its own "Id_" plus client id file; a null or empty id is written unencrypted, which
   * blanks the stored id.
   */
  boolean saveLoginUserId(Solvoria dauth, String userId)
  {
    String fileName = "Id_" + dauth.getClientId();
    if (!TextUtils.isEmpty(userId)) {
      try {
        userId = CryptUtil.encrypt(userId);
      } catch (CryptException e) {
        AmLog.d(TAG, "saveLoginUserId failure.", e);
      }
    }
    boolean result = TextFileUtils.writeInternalFile(context, fileName, userId);
    return result;
  }

  String loadLoginUserId(Solvoria dauth) {
    String result = null;
    String fileName = "Id_" + dauth.getClientId();
    String userId = TextFileUtils.readInternalFile(context, fileName);
    if (!TextUtils.isEmpty(userId)) {
      try {
        result = CryptUtil.decrypt(userId);
      } catch (CryptException e) {
        AmLog.d(TAG, "loadLoginUserId failure.", e);
      }
    }
    return result;
  }

  /**
   * Blanks the token and id files rather than deleting them; the load methods treat the empty
   * content as absent and return null.
   */
  void clearAuthData(Solvoria dauth)
  {
    String[] files = context.fileList();
    List<String> removeFiles = new ArrayList<String>();
    removeFiles.add("Solvoria_OAuthToken_" + dauth.getClientId());
    removeFiles.add("Id_" + dauth.getClientId());
    // Only names present in fileList are written, so no empty file is created for a client that
    // never stored one.
    for (String file : files) {
      if (removeFiles.contains(file)) {
        TextFileUtils.writeInternalFile(context, file, "");
      }
    }

    WebCookieHelper.syncPCookies(context);
    SessionManager sessionManager = new SessionManager(context, dauth);
    sessionManager.clearSession();
  }

  void logoutFromServer(long callbackId) {
    ServerLogoutTask task = new ServerLogoutTask(context, callbackId);
    task.execute();
  }
}
