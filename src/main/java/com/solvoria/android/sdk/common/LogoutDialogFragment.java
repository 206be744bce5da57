package com.solvoria.android.sdk.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.WebDialog;
import com.solvoria.android.sdk.common.util.AmLog;

public class LogoutDialogFragment extends OAuthRedirectFragment
{
  public static final String TAG2 = LogoutDialogFragment.class.getSimpleName();

  /**
   * Both values go into the arguments Bundle so they survive fragment re-creation.
   * onActivityCreated reads "all_logout" back and defaults it to false.
   */
  static LogoutDialogFragment newInstance(boolean paramBoolean, long paramLong)
  {
    LogoutDialogFragment localLogoutDialogFragment = new LogoutDialogFragment();
    Bundle localBundle = new Bundle();
    localBundle.putBoolean("all_logout", paramBoolean);
    localBundle.putLong("callback_id", paramLong);
    localLogoutDialogFragment.setArguments(localBundle);
    return localLogoutDialogFragment;
  }

  public WebDialog onCreateWebDialog(Bundle paramBundle)
  {
    return new WebDialog.Builder(getActivity(), Solvoria.getUserAgent()).setFullScreen(Config.IS_FULL_SCREEN).setOnShouldOverrideUrlLoadingListener(this).setOnPageStartedListener(this).setVisibility(false).create();
  }

  public void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    // loadAuthUrl is called only when all_logout is true. Otherwise loadErrorPage is called.
    if (getArguments().getBoolean("all_logout", false))
      loadAuthUrl();
    else
      loadErrorPage();
  }

  public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
  {
    AmLog.d(TAG2, "onPageStarted url : %s", paramString);
    // Success is decided from the URL when a page starts. Loading is stopped before success is
    // reported.
    if (handleRedirectUrl(paramString))
    {
      stopLoading();
      notifySuccess();
    }
  }
}
