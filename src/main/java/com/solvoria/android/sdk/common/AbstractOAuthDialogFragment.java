/*
 * Shows an OAuth page in a WebDialog that the subclass builds, and turns every way it can end into
 * a single callback result. The back key, a dialog cancel, the custom cancel button, a WebView
 * load error and an "error" redirect parameter all go to notifyFailure; a finished sign-in calls
 * notifySuccess (from LoginFlow). Both report under the "callback_id" argument, then dismiss.
 * onDismiss then lets Solvoria finish a host activity. mIsStopLoading is set by stopLoading and
 * cleared by loadUrl, and it decides whether the WebView may leave the current page.
 */
package com.solvoria.android.sdk.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.dialog.WebDialog;
import com.solvoria.android.sdk.common.exception.AuthorizationException;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.WebViewErrorException;
import com.solvoria.android.sdk.common.util.AmLog;

import java.util.Map;

/**
 * WebDialogで認可画面を表示するフラグメントの基底クラスです。<br/>
 * 結果は引数の "callback_id" のコールバックへ一度だけ通知します。
 */
abstract class AbstractOAuthDialogFragment extends DialogFragment implements
        WebDialog.OnShouldOverrideUrlLoadingListener, WebDialog.OnPageStartedListener,
        WebDialog.OnPageFinishedListener, WebDialog.OnReceivedErrorListener {

    private static final String TAG = AbstractOAuthDialogFragment.class.getSimpleName();

    /** 読み込みを止めた後は、ページ遷移をさせない */
    boolean mIsStopLoading;

    /**
     * Set by the first notifySuccess or notifyFailure. Later calls only dismiss, so a cancel after
     * a success sends nothing more.
     */
    private boolean mNotified;

    public abstract WebDialog onCreateWebDialog(Bundle savedInstanceState);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The page-finished listener is attached here, so it is set however the subclass builds
        // its dialog.
        WebDialog dialog = onCreateWebDialog(savedInstanceState);
        dialog.setOnPageFinishedListener(this);
        // Both the down and the up event of the back key are consumed, so the dialog's own back
        // handling never runs. Only the up event acts, so one press gives one cancel.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    onPressedBackKey();
                }
                return true;
            }
        });
        return dialog;
    }

    WebDialog createWebDialog(CustomWebDialog customDialog, Bundle savedInstanceState) {
        WebDialog.Builder builder = new WebDialog.Builder(getActivity(), Solvoria.getUserAgent())
                .setSavedInstanceState(savedInstanceState).setFullScreen(Config.IS_FULL_SCREEN)
                .setOnShouldOverrideUrlLoadingListener(this).setOnPageStartedListener(this)
                .setOnReceivedErrorListener(this);
        if (customDialog != null) {
            // With a custom layout, the cancel button behaves exactly like the back key. Without
            // one, only the listeners and the full-screen setting apply.
            builder.setLayoutResource(customDialog.getLayoutResId(), customDialog.getWebViewId())
                    .setProgressLayoutId(customDialog.getProgressLayoutId())
                    .setCancelButton(customDialog.getCancelButtonId(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPressedBackKey();
                        }
                    });
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WebView webView = getWebView();
        if (webView != null) {
            // The WebView history goes into the bundle that later returns as savedInstanceState
            // and is handed to the builder.
            webView.saveState(outState);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onPressedBackKey();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // 画面回転で作り直すときは閉じたことにしない
        Solvoria solvoria = Solvoria.getInstance();
        // A missing activity counts as a real close. An activity that is changing configurations
        // will recreate the dialog, so its host must not finish.
        if (solvoria != null && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            solvoria.notifyDialogDismiss();
        }
    }

    protected void onPressedBackKey() {
        // Code 1002 marks a user cancel. It is dropped if a result was already sent.
        notifyFailure(new SolvoriaException(1002, "User cancelled."));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True from stopLoading until the next loadUrl, so the WebView cannot move off the stopped
        // page, for example by a redirect.
        return mIsStopLoading;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AmLog.d(TAG, "onPageFinished url : %s", url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AmLog.d(TAG, "onReceivedError errorCode : %s , description : %s", errorCode, description);
        notifyFailure(new WebViewErrorException(errorCode, description, failingUrl));
    }

    WebView getWebView() {
        WebDialog dialog = (WebDialog) getDialog();
        // Null before the dialog exists or after it is gone. loadUrl and stopLoading then only
        // change the flag.
        return dialog != null ? dialog.getWebView() : null;
    }

    void loadUrl(String url) {
        // Cleared first; otherwise shouldOverrideUrlLoading would block the pages this load leads
        // to.
        mIsStopLoading = false;
        WebView webView = getWebView();
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    void stopLoading() {
        mIsStopLoading = true;
        WebView webView = getWebView();
        if (webView != null) {
            webView.stopLoading();
        }
    }

    void startBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // A missing browser is only logged, so no result is sent and the dialog stays open.
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AmLog.d(TAG, "startBrowser failure. url : %s", url);
        }
    }

    /**
     * "error" パラメータがあれば失敗を通知してtrueを返します。error_description はnullの場合があります。
     * 値はURLエンコードされたまま渡されるので、ここでデコードします。
     */
    boolean validateError(Map<String, String> params) {
        // Uri.decode passes null through, so without an "error" key the method returns false and
        // notifies nothing.
        String error = Uri.decode(params.get("error"));
        if (error == null) {
            return false;
        }
        String errorDescription = Uri.decode(params.get("error_description"));
        AmLog.d(TAG, "validateError error : %s , error_description : %s", error, errorDescription);
        notifyFailure(new AuthorizationException(error, errorDescription));
        return true;
    }

    void notifySuccess() {
        if (!mNotified) {
            mNotified = true;
            AmLog.d(TAG, "notifySuccess callbackId : %s", getCallbackId());
            Solvoria.getInstance().notifyCallbackSuccess(getCallbackId(), null);
        }
        // Dismisses even when a result was already sent, so a repeated call still closes the
        // dialog.
        dismissDialog();
    }

    void notifyFailure(SolvoriaException e) {
        if (!mNotified) {
            mNotified = true;
            AmLog.d(TAG, "notifyFailure callbackId : %s %s", getCallbackId(), e);
            Solvoria.getInstance().notifyCallbackFailure(getCallbackId(), e);
        }
        dismissDialog();
    }

    private long getCallbackId() {
        // A missing "callback_id" reads as 0. putCallback never gives out 0 because its ids start
        // at 1, so the result would be dropped.
        return getArguments().getLong("callback_id");
    }

    private void dismissDialog() {
        if (isAdded()) {
            // Allowing state loss lets the dialog close when the result arrives after the activity
            // saved its state. isAdded skips a detached fragment.
            dismissAllowingStateLoss();
        }
    }
}
