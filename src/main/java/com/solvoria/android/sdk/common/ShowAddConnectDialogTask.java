/*
 * Runnable that, when run, builds the connect-add URL for its login type and shows an
 * AddConnectDialogFragment for it under "dialog_tag".
 */
package com.solvoria.android.sdk.common;

import android.support.v4.app.FragmentManager;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.util.AmLog;

class ShowAddConnectDialogTask
  implements Runnable
{
  final AuthDialogLogic owner;
  final Solvoria solvoria;
  final int loginType;
  final long callbackId;
  final CustomWebDialog dialog;
  final FragmentManager fragmentManager;

  ShowAddConnectDialogTask(AuthDialogLogic owner, Solvoria solvoria, int loginType, long callbackId, CustomWebDialog dialog, FragmentManager fragmentManager)
  {
    this.owner = owner;
    this.solvoria = solvoria;
    this.loginType = loginType;
    this.callbackId = callbackId;
    this.dialog = dialog;
    this.fragmentManager = fragmentManager;
  }

  public void run()
  {
    // The URL is built at run time, so the client id is read from the captured Solvoria when the
    // task runs, not when showAddConnect scheduled it.
    String authorizeUrl = AuthUrls.buildConnectAddUrl(solvoria, loginType);

    AmLog.d(AuthDialogLogic.TAG, "showAddConnect startUrl :%s", authorizeUrl);
    AddConnectDialogFragment dialogFragment = AddConnectDialogFragment.newInstance(authorizeUrl, callbackId, dialog);
    // "dialog_tag" is the tag showAddConnect and showLogout check, so a second such dialog is
    // refused while this one is attached.
    dialogFragment.show(fragmentManager, "dialog_tag");
  }
}
