/*
 * Drives the purchase flow's dialogs for one activity held by weak reference: it opens the
 * purchase web dialog on the UI thread, later loads follow-up URLs into it, and shows alerts and a
 * loading indicator. The dialog fragment is cached in a field but found again by its tag whenever
 * the cached one is missing or no longer added. Each UI method first checks that the activity is
 * still alive and otherwise does nothing or fails the callback; after destroy() that check always
 * reports the activity as dead.
 */
package com.solvoria.android.sdk.purchase;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.solvoria.android.sdk.common.AbstractDialogLogic;
import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.SolvoriaAdapter;
import com.solvoria.android.sdk.common.Constants;
import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.dialog.ProgressDialogFragment;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.UrlUtil;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * ダイアログ制御 共通処理
 * [Widget]
 *  CustomWeb
 *  Progress
 *  Purchase
 *  Alert
 */
class FragmentLogic extends AbstractDialogLogic {
	
	public static final String TAG = FragmentLogic.class.getSimpleName();
	
	/**
	 * A weak reference lets the activity be collected, so get() may return null.
	 */
	private WeakReference<FragmentActivity> mContext;
	
	/** WebDialog fragment instance.*/
	private PurchaseDialogFragment mPurchaseDialogFragment;
	
	/* package */ FragmentLogic(WeakReference<FragmentActivity> context) {
		mContext = context;
	}
	
	private FragmentActivity getContext() {
		return mContext.get();
	}
	
	/**
	 * Clear all members.
	 */
	/* package */ void destroy() {
		
		AmLog.d(TAG, "Destroy.");
		
		mContext = null;
		mPurchaseDialogFragment = null;
	}
	
	/* package */ void showPurchase(Solvoria solvoria, final long callbackId,
			final CustomWebDialog dialog, Map<String,String> trackParams) {

		if(trackParams == null) {
			trackParams = new HashMap<String, String>();
		}

		// When the caller passes a map, the random behaviorId is written into that same map.
		trackParams.put("behaviorId", UUID.randomUUID().toString());

		final String startUrl = Constants.PURCHASE_URL + "coin/giab/selectAmount?" + UrlUtil.convertMapToQueryString(trackParams, "UTF-8");

		// The activity check runs inside the runnable when it executes, not at call time; a dead
		// activity reports failure to the callback instead of showing the dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isContextDead()) {
					SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId,
							new SolvoriaException("Activity is dead."));
				} else {
					AmLog.d(TAG, "showPurchase startUrl :" + startUrl);
					mPurchaseDialogFragment = PurchaseDialogFragment.showPurchaseDialog(getContext().getSupportFragmentManager(),
							startUrl, callbackId, dialog);
				}
			}
		});
	}
	
	/* package */ void complain(String message) {
		complain(message, new Object[] {});
	}
	
	/* package */ void complain(String message, Object[] args) {
        
		try {
			// MessageFormat treats braces as placeholders and single quotes as quoting even with
			// no args; if formatting throws, the unformatted message is logged and shown.
			message = MessageFormat.format(message, args);
		} catch (Exception e) {
			AmLog.e(TAG, "**** MessageFormat Error: " + message);
		}
        AmLog.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }
	
	/**
	 * Show alert dialog with the given message.
	 * @param message A message of the alert dialog.
	 */
	private void alert(String message) {
		
		if (!isContextDead()) {
			PurchaseAlertDialogFragment.showAlertDialog(getContext().getSupportFragmentManager(), message);
		}
    }
	
	/* package */ void showLoading() {
		if (!isContextDead()) {
			// ローディングダイアログ表示
			ProgressDialogFragment.showLoadingProgress(getContext().getSupportFragmentManager(),
							"処理中...", false);
		}
	}
	
	/* package */ void hideLoading() {
		if (!isContextDead()) {
			ProgressDialogFragment.dismissLoadingProgress(getContext().getSupportFragmentManager());
		}
	}

	/* package */ void consumeSuccessloadUrl(Map<String, String> trackParams) {

		// Refreshes the cache, then loads the completion page only if the dialog exists and is not
		// being removed; non-empty tracking params are appended as a UTF-8 query string.
		mPurchaseDialogFragment = getPurchaseDialogFragmentFromTag();

		if(mPurchaseDialogFragment != null) {
			if(!mPurchaseDialogFragment.isRemoving()) {

				String url = Constants.PURCHASE_URL + "coin/giab/completePurchase";
				// 追客計測用パラメータがある場合

				if(trackParams != null && trackParams.size() > 0) {
					url = Constants.PURCHASE_URL + "coin/giab/completePurchase?" +
							UrlUtil.convertMapToQueryString(trackParams, "UTF-8");
				}

				mPurchaseDialogFragment.loadUrl(url);
			}
		}
	}

	/* package */ void loadUrl(String url) {
		// Unlike the completion load, this does not check whether the dialog is being removed.
		mPurchaseDialogFragment = getPurchaseDialogFragmentFromTag();

		if (mPurchaseDialogFragment != null) {
			mPurchaseDialogFragment.loadUrl(url);
		}
	}


	/**
	 * タグName が一致するDialogFragmentを取得.
	 * @return PurchaseDialogFragment
	 * */
	private PurchaseDialogFragment getPurchaseDialogFragmentFromTag() {
		// A dead activity returns null without touching the cache.
		if (isContextDead()) {
			return null;
		}

		// The cached instance is preferred while it is still added; otherwise the tag is looked
		// up. The cast assumes the tag always belongs to a PurchaseDialogFragment.
		PurchaseDialogFragment purchaseDialogFragment = mPurchaseDialogFragment;

		if(purchaseDialogFragment == null || !purchaseDialogFragment.isAdded()) {
			FragmentManager fm = getContext().getSupportFragmentManager();
			purchaseDialogFragment = (PurchaseDialogFragment)fm.findFragmentByTag(PurchaseDialogFragment.TAG);
			mPurchaseDialogFragment = purchaseDialogFragment;
		}

		return purchaseDialogFragment;
	}

	
	/**
	 * Whether this activity is available or not.
	 * @return trueとき、また死んでいるからもう使うな
	 */
	private boolean isContextDead() {
		// True after destroy(), once the activity has been collected, or while it is finishing.
		return mContext == null
				|| getContext() == null
				|| getContext().isFinishing();
	}
}
