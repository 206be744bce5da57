/*
 * Runnable that prepares the SSO state, builds the login URL, and shows a LoginDialogFragment
 * carrying the callback id and flags under "dialog_tag".
 */
package com.solvoria.android.sdk.common;

import android.support.v4.app.FragmentManager;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.util.AmLog;

import java.util.Map;

/**
 * The task for showing the login dialog.
 */
class ShowLoginDialogTask
  implements Runnable
{
  final AuthDialogLogic owner;
  final int loginType;
  final Map<String, String> reqParams;
  final long callbackId;
  final CustomWebDialog dialog;
  final boolean withLogout;
  final boolean disableSso;
  final boolean isAmebaRegist;
  final FragmentManager fragmentManager;

  ShowLoginDialogTask(AuthDialogLogic owner, int loginType, Map<String, String> reqParams, long callbackId, CustomWebDialog dialog, boolean withLogout, boolean disableSso, boolean isAmebaRegist, FragmentManager fragmentManager)
  {
    this.owner = owner;
    this.loginType = loginType;
    this.reqParams = reqParams;
    this.callbackId = callbackId;
    this.dialog = dialog;
    this.withLogout = withLogout;
    this.disableSso = disableSso;
    this.isAmebaRegist = isAmebaRegist;
    this.fragmentManager = fragmentManager;
  }

  public void run()
  {
    // In the SSO host app, an existing session's ticket is set as a cookie before the URL is built
    // and the dialog shown; without a session nothing is set.
    if (SsoHelper.isSsoHostApp(owner.context))
    {
      SessionManager sessionManager = new SessionManager(owner.context, Solvoria.getInstance());
      if (sessionManager.hasSession())
        WebCookieHelper.setTicketCookie(owner.context, sessionManager.getTicket());
    }
    // getLoginUrl may replace the login type with 0 or add type=sso_app to reqParams, so the
    // stored map can be changed at this point.
    String loginUrl = AuthUrls.getLoginUrl(owner.context, loginType, reqParams);

    AmLog.d(AuthDialogLogic.TAG, "showLogin startUrl : %s", loginUrl);

    LoginDialogFragment dialogFragment = LoginDialogFragment.newInstance(loginUrl, callbackId, dialog, withLogout, disableSso, isAmebaRegist);
    // checkLoginCallback finds this fragment by the same "dialog_tag" to hand it new intents.
    dialogFragment.show(fragmentManager, "dialog_tag");
  }
}
