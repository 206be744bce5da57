/*
 * Dialog fragment for logout pages. newInstance stores the all-logout flag and the callback id as
 * arguments, and onActivityCreated picks loadAuthUrl or loadErrorPage from that flag.
 * onPageStarted stops loading and reports success once handleRedirectUrl accepts a URL.
 */
package com.solvoria.android.sdk.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.WebDialog;
import com.solvoria.android.sdk.common.util.AmLog;

public class LogoutDialogFragment extends OAuthRedirectFragment
{
  public static final String TAG = LogoutDialogFragment.class.getSimpleName();

  static LogoutDialogFragment newInstance(boolean allLogout, long callbackId)
  {
    LogoutDialogFragment fragment = new LogoutDialogFragment();
    Bundle args = new Bundle();
    args.putBoolean("all_logout", allLogout);
    args.putLong("callback_id", callbackId);
    fragment.setArguments(args);
    return fragment;
  }

  public WebDialog onCreateWebDialog(Bundle savedInstanceState)
  {
    return new WebDialog.Builder(getActivity(), Solvoria.getUserAgent()).setFullScreen(Config.IS_FULL_SCREEN).setOnShouldOverrideUrlLoadingListener(this).setOnPageStartedListener(this).setVisibility(false).create();
  }

  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    if (getArguments().getBoolean("all_logout", false))
      loadAuthUrl();
    else
      loadErrorPage();
  }

  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    AmLog.d(TAG, "onPageStarted url : %s", url);
    if (handleRedirectUrl(url))
    {
      // Loading stops before success is reported, so the redirect target is not loaded any
      // further.
      stopLoading();
      notifySuccess();
    }
  }
}
