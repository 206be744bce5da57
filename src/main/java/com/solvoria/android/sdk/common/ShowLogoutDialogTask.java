/*
 * Runnable that shows a LogoutDialogFragment for the all-logout flag and callback id under
 * "dialog_tag", the tag showAddConnect and showLogout check for conflicts.
 */
package com.solvoria.android.sdk.common;

import android.support.v4.app.FragmentManager;

class ShowLogoutDialogTask
  implements Runnable
{
  final AuthDialogLogic owner;
  final boolean allLogout;
  final long callbackId;
  final FragmentManager fragmentManager;

  ShowLogoutDialogTask(AuthDialogLogic owner, boolean allLogout, long callbackId, FragmentManager fragmentManager)
  {
    this.owner = owner;
    this.allLogout = allLogout;
    this.callbackId = callbackId;
    this.fragmentManager = fragmentManager;
  }

  public void run()
  {
    LogoutDialogFragment dialogFragment = LogoutDialogFragment.newInstance(allLogout, callbackId);
    dialogFragment.show(fragmentManager, "dialog_tag");
  }
}
