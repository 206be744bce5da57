/*
 * Runs the coin shop page in a WebView inside a dialog and turns the page's navigation into
 * purchase actions. showPurchaseDialog stores three arguments: the start URL, the callback id of
 * the pending purchase call and an optional CustomWebDialog layout. onCreateDialog builds either a
 * bare WebView or that layout, then loads the start URL. Every URL the page navigates to goes
 * through handleUrl. A purchase URL hands the itemId and callback id to the PurchaseLogic held by
 * IABilling, and the close URL, the custom cancel button and the Back key all end in close.
 * loadUrl lets other code navigate the same WebView later.
 */
package com.solvoria.android.sdk.purchase;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvoria.android.sdk.common.Config;
import com.solvoria.android.sdk.common.Constants;
import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.SolvoriaAdapter;
import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.util.AmLog;

/**
 * The coin shop in a WebView dialog. The page asks to buy an item with
 * PURCHASE_URL + "coin/giab/purchase?itemId=&lt;sku&gt;" and to close with PURCHASE_URL + "coin/giab/close";
 * closing (also by the Back key) ends the purchase call with an error and finishes the activity.
 */
public class PurchaseDialogFragment extends DialogFragment {

    /**
     * Used both as the fragment tag and as the log tag.
     */
    public static final String TAG = PurchaseDialogFragment.class.getSimpleName();

    private static final String ARG_START_URL = "start_url";

    private static final String ARG_CALLBACK_ID = "callback_id";

    private static final String ARG_CUSTOM_DIALOG = "custom_dialog";

    private WebView mWebView;

    static PurchaseDialogFragment showPurchaseDialog(FragmentManager fm, String startUrl, long callbackId,
            CustomWebDialog customDialog) {
        PurchaseDialogFragment f = new PurchaseDialogFragment();
        Bundle b = new Bundle();
        b.putString(ARG_START_URL, startUrl);
        b.putLong(ARG_CALLBACK_ID, callbackId);
        b.putParcelable(ARG_CUSTOM_DIALOG, customDialog);
        f.setArguments(b);
        // commitAllowingStateLoss lets the shop open even after the activity saved its state; the
        // returned fragment is the one whose loadUrl drives this WebView.
        fm.beginTransaction().add(f, TAG).commitAllowingStateLoss();
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Config.IS_FULL_SCREEN chooses a full-screen theme without a title bar; otherwise only
        // the title bar is removed.
        Dialog dialog = new Dialog(getActivity(), Config.IS_FULL_SCREEN
                ? android.R.style.Theme_NoTitleBar_Fullscreen : android.R.style.Theme_NoTitleBar);
        CustomWebDialog customDialog = getArguments().getParcelable(ARG_CUSTOM_DIALOG);
        if (customDialog == null) {
            mWebView = new WebView(getActivity());
            dialog.setContentView(mWebView);
        } else {
            dialog.setContentView(customDialog.getLayoutResId());
            // The custom layout must contain a WebView under getWebViewId and a view under
            // getCancelButtonId; if either is absent, findViewById gives null and the calls that
            // follow throw.
            mWebView = (WebView) dialog.findViewById(customDialog.getWebViewId());
            dialog.findViewById(customDialog.getCancelButtonId()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
        // JavaScript is enabled for the shop page, and the SDK's user agent replaces the WebView
        // default.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUserAgentString(Solvoria.getUserAgent());
        mWebView.setWebViewClient(new ShopWebViewClient());
        mWebView.loadUrl(getArguments().getString(ARG_START_URL));
        return dialog;
    }

    /**
     * The Back key.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back thus ends the call the same way as the page's close URL.
        close();
    }

    void loadUrl(String url) {
        // mWebView stays null until onCreateDialog has run, so an earlier call is dropped.
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Handles the shop's own URLs; false for the pages the WebView loads.
     */
    private boolean handleUrl(String url) {
        if (url.startsWith(Constants.PURCHASE_URL + "coin/giab/purchase")) {
            // Example: "...coin/giab/purchase?itemId=coin_100" gives coin_100; without the
            // parameter, null is passed on.
            String itemId = Uri.parse(url).getQueryParameter("itemId");
            AmLog.d(TAG, "coin clicked: " + itemId);
            PurchaseLogic logic = IABilling.getPurchaseLogic();
            // With IABilling destroyed there is no logic to buy with, so the shop closes and the
            // call fails as cancelled.
            if (logic == null) {
                close();
            } else {
                logic.onCoinClicked(getActivity(), itemId, getArguments().getLong(ARG_CALLBACK_ID));
            }
            // True in both branches, so the WebView never loads a purchase URL itself.
            return true;
        }
        if (url.startsWith(Constants.PURCHASE_URL + "coin/giab/close")) {
            close();
            return true;
        }
        return false;
    }

    /**
     * Ends the purchase call (a callback already notified is not notified again).
     */
    private void close() {
        // The callback id is read from the arguments, so it is still available after the fragment
        // was recreated.
        SolvoriaAdapter.getInstance().notifyCallbackFailure(getArguments().getLong(ARG_CALLBACK_ID),
                new SolvoriaException("Purchase cancelled."));
        dismissAllowingStateLoss();
        // getActivity is null once the fragment is detached, hence the check.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private class ShopWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True keeps shop URLs out of the WebView; other pages load normally.
            return handleUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Catches shop URLs that skip shouldOverrideUrlLoading, such as the start URL or a
            // loadUrl call, and stops them loading.
            if (handleUrl(url)) {
                view.stopLoading();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }
    }
}
