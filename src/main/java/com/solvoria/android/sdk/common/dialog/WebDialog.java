/*
 * A Dialog with one WebView whose client forwards URL overriding, page start, page finish and
 * error events to optional listeners, and shows the progress view from page start until finish or
 * error. Builder collects the settings, and create() builds either the app's inflated layout or a
 * default frame with a centered ProgressBar. It then enables JavaScript and DOM storage, sets the
 * user agent, optionally restores WebView state, and can make the whole dialog invisible. Only the
 * finish listener can be set after creation.
 */
package com.solvoria.android.sdk.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solvoria.android.sdk.common.util.WebViewUtil;

/**
 * WebViewを1つ持つダイアログです。<br/>
 * ページの読み込みに関するWebViewClientの通知はすべてリスナーへ渡します。
 */
public class WebDialog extends Dialog {

    /**
     * Returning true keeps the WebView from loading the URL itself; the value goes straight back
     * through the WebViewClient.
     */
    public interface OnShouldOverrideUrlLoadingListener {
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    public interface OnPageStartedListener {
        void onPageStarted(WebView view, String url, Bitmap favicon);
    }

    public interface OnPageFinishedListener {
        void onPageFinished(WebView view, String url);
    }

    public interface OnReceivedErrorListener {
        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
    }

    /**
     * Assigned in Builder.create().
     */
    private WebView mWebView;
    /**
     * Null when a custom layout has no progress id, in which case setProgressVisible does nothing.
     */
    private View mProgressView;
    private OnShouldOverrideUrlLoadingListener mShouldOverrideUrlLoadingListener;
    private OnPageStartedListener mPageStartedListener;
    private OnPageFinishedListener mPageFinishedListener;
    private OnReceivedErrorListener mReceivedErrorListener;

    /**
     * Both themes are translucent without a title bar, and fullScreen also hides the status bar.
     */
    WebDialog(Context context, boolean fullScreen) {
        super(context, fullScreen ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                : android.R.style.Theme_Translucent_NoTitleBar);
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Unlike the other three listeners, this one can be set or replaced after create().
     */
    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        mPageFinishedListener = listener;
    }

    private void setProgressVisible(boolean visible) {
        if (mProgressView != null) {
            mProgressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private class DialogWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mShouldOverrideUrlLoadingListener != null) {
                return mShouldOverrideUrlLoadingListener.shouldOverrideUrlLoading(view, url);
            }
            // With no listener, false lets the WebView load the URL itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setProgressVisible(true);
            if (mPageStartedListener != null) {
                mPageStartedListener.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressVisible(false);
            if (mPageFinishedListener != null) {
                mPageFinishedListener.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // An error ends loading, so the progress view is hidden here as well as in
            // onPageFinished.
            setProgressVisible(false);
            if (mReceivedErrorListener != null) {
                mReceivedErrorListener.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }

    /**
     * An id of zero means unset: a zero mLayoutResId selects the default layout, and zero progress
     * or cancel ids skip those lookups.
     */
    public static class Builder {

        private final Context mContext;
        private final String mUserAgent;
        private Bundle mSavedInstanceState;
        private boolean mFullScreen;
        private boolean mVisible = true;
        private int mLayoutResId;
        private int mWebViewId;
        private int mProgressLayoutId;
        private int mCancelButtonId;
        private View.OnClickListener mCancelListener;
        private OnShouldOverrideUrlLoadingListener mShouldOverrideUrlLoadingListener;
        private OnPageStartedListener mPageStartedListener;
        private OnReceivedErrorListener mReceivedErrorListener;

        public Builder(Context context, String userAgent) {
            mContext = context;
            mUserAgent = userAgent;
        }

        /**
         * Takes a Bundle filled by WebView.saveState so that create() can restore the page
         * history.
         */
        public Builder setSavedInstanceState(Bundle savedInstanceState) {
            mSavedInstanceState = savedInstanceState;
            return this;
        }

        public Builder setFullScreen(boolean fullScreen) {
            mFullScreen = fullScreen;
            return this;
        }

        /** falseの場合、画面に何も表示しないダイアログになります。 */
        public Builder setVisibility(boolean visible) {
            mVisible = visible;
            return this;
        }

        public Builder setLayoutResource(int layoutResId, int webViewId) {
            mLayoutResId = layoutResId;
            mWebViewId = webViewId;
            return this;
        }

        public Builder setProgressLayoutId(int progressLayoutId) {
            mProgressLayoutId = progressLayoutId;
            return this;
        }

        /**
         * The listener is attached only when the id is non-zero and is found in a custom layout;
         * the default layout has no cancel button.
         */
        public Builder setCancelButton(int cancelButtonId, View.OnClickListener listener) {
            mCancelButtonId = cancelButtonId;
            mCancelListener = listener;
            return this;
        }

        public Builder setOnShouldOverrideUrlLoadingListener(OnShouldOverrideUrlLoadingListener listener) {
            mShouldOverrideUrlLoadingListener = listener;
            return this;
        }

        public Builder setOnPageStartedListener(OnPageStartedListener listener) {
            mPageStartedListener = listener;
            return this;
        }

        public Builder setOnReceivedErrorListener(OnReceivedErrorListener listener) {
            mReceivedErrorListener = listener;
            return this;
        }

        public WebDialog create() {
            WebDialog dialog = new WebDialog(mContext, mFullScreen);
            // Listener references are copied once, so calling the Builder's setters after create()
            // does not affect this dialog.
            dialog.mShouldOverrideUrlLoadingListener = mShouldOverrideUrlLoadingListener;
            dialog.mPageStartedListener = mPageStartedListener;
            dialog.mReceivedErrorListener = mReceivedErrorListener;

            View content;
            if (mLayoutResId != 0) {
                // アプリが指定したレイアウト
                content = LayoutInflater.from(mContext).inflate(mLayoutResId, null);
                // webViewId must name a WebView inside the inflated layout, because the settings
                // calls below use the result without a null check.
                dialog.mWebView = (WebView) content.findViewById(mWebViewId);
                if (mProgressLayoutId != 0) {
                    dialog.mProgressView = content.findViewById(mProgressLayoutId);
                }
                // A non-zero id that is not in the layout leaves the listener unattached, and no
                // error is raised.
                View cancelButton = mCancelButtonId != 0 ? content.findViewById(mCancelButtonId) : null;
                if (cancelButton != null) {
                    cancelButton.setOnClickListener(mCancelListener);
                }
            } else {
                // WebViewの中央にローディングを重ねる標準のレイアウト
                FrameLayout frame = new FrameLayout(mContext);
                dialog.mWebView = new WebView(mContext);
                frame.addView(dialog.mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ProgressBar progressBar = new ProgressBar(mContext);
                frame.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                dialog.mProgressView = progressBar;
                content = frame;
            }
            // The progress view starts hidden and appears once DialogWebViewClient sees a page
            // start.
            dialog.setProgressVisible(false);

            WebView webView = dialog.mWebView;
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setUserAgentString(mUserAgent);
            WebViewUtil.disableSavePasswordOnLegacyWebView(settings);
            // dialog.new binds the inner client to this dialog, so it reads the dialog's listener
            // fields and not the Builder's.
            webView.setWebViewClient(dialog.new DialogWebViewClient());
            if (mSavedInstanceState != null) {
                // Restores the history and page state saved earlier; create() loads no URL, so the
                // caller must load one when there is no saved state.
                webView.restoreState(mSavedInstanceState);
            }

            dialog.setContentView(content);
            // Touches outside the dialog do not cancel it, but back still can, since a Dialog is
            // cancelable by default.
            dialog.setCanceledOnTouchOutside(false);
            // An invisible dialog still hosts a working WebView: its content is INVISIBLE but laid
            // out, the window is transparent and the dim is removed, so nothing shows over the
            // app.
            if (!mVisible) {
                content.setVisibility(View.INVISIBLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            return dialog;
        }
    }
}
