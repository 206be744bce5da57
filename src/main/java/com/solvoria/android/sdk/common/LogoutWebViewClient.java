/*
 * Reports LogoutHandler's web load to Solvoria. Each load error becomes a WebViewErrorException
 * failure for the callback id. A page start that checkLogoutRedirect accepts dismisses the dialog
 * and reports success with a null result.
 */
package com.solvoria.android.sdk.common;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvoria.android.sdk.common.exception.WebViewErrorException;
import com.solvoria.android.sdk.common.util.AmLog;

class LogoutWebViewClient extends WebViewClient
{
  final LogoutHandler owner;
  final long callbackId;

  LogoutWebViewClient(LogoutHandler owner, long callbackId)
  {
    this.owner = owner;
    this.callbackId = callbackId;
  }

  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    owner.notifyFailure(new WebViewErrorException(errorCode, description, failingUrl), callbackId);
  }

  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    AmLog.d(LogoutHandler.TAG, "onPageStarted url : %s", url);

    // When this returns true, checkLogoutRedirect has already deleted the current user.
    if (owner.checkLogoutRedirect(url, callbackId))
    {
      Solvoria.getInstance().notifyDialogDismiss();
      AmLog.d(LogoutHandler.TAG, "notifySuccess callbackId : %s", callbackId);
      Solvoria.getInstance().notifyCallbackSuccess(callbackId, null);
    }
  }
}
