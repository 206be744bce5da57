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

  /**
   * Page-load errors are reported to the same callback as a WebViewErrorException.
   */
  public void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2)
  {
    owner.notifyFailure(new WebViewErrorException(paramInt, paramString1, paramString2), callbackId);
  }

  /**
   * On a recognized logout redirect, the dialog is dismissed first. The success callback then
   * fires with a null result.
   */
  public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
  {
    AmLog.d(LogoutHandler.TAG, "onPageStarted url : %s", new Object[] { paramString });

    if (owner.checkLogoutRedirect(paramString, callbackId))
    {
      Solvoria.getInstance().notifyDialogDismiss();
      AmLog.d(LogoutHandler.TAG, "notifySuccess callbackId : %s", new Object[] { Long.valueOf(callbackId) });
      Solvoria.getInstance().notifyCallbackSuccess(callbackId, null);
    }
  }
}
