/*
 * Runs the in-app coin purchase flow: it makes sure the user is signed in and opens the purchase
 * activity, then sets up the in-app billing helper. It launches a store purchase carrying a
 * payload issued by the server, asks the server to settle each finished purchase, and only then
 * consumes it locally. Each flow takes a callback id registered with the adapter singleton and
 * reports success or failure against that id, not against a callback object. The helper, the
 * fragment logic and the tracking parameters are shared fields, and a startSetup-style call must
 * create the helper before onCoinClicked or handleActivityResult use it. Payloads are stored in a
 * local table so one payload cannot start two purchases, and the table is cleared when the helper
 * is first created and on destroy.
 */
package com.solvoria.android.sdk.purchase;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.AbstractDialogLogic;
import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.SolvoriaAdapter;
import com.solvoria.android.sdk.common.Config;
import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.log.SolvoriaLog;
import com.solvoria.android.sdk.common.log.LogGroupPurchase;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.StringUtil;
import com.solvoria.android.sdk.purchase.db.PayloadDao;
import com.solvoria.android.sdk.purchase.db.PayloadEntity;
import com.solvoria.android.sdk.purchase.dto.Product;
import com.solvoria.android.sdk.purchase.exception.PurchaseException;
import com.solvoria.android.sdk.purchase.res.RString;
import com.solvoria.android.sdk.purchase.util.IabHelper;
import com.solvoria.android.sdk.purchase.util.IabResult;
import com.solvoria.android.sdk.purchase.util.Inventory;
import com.solvoria.android.sdk.purchase.util.Purchase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 課金機能を提供します
 */
class PurchaseLogic extends AbstractDialogLogic {

	public static final String TAG = PurchaseLogic.class.getSimpleName();

	/**
	 * Weak, so this logic does not keep the activity alive; mContext itself becomes null only in
	 * destroy, so the null checks on it detect a destroyed logic, while getContext can still
	 * return null for a collected activity.
	 */
	private WeakReference<Activity> mContext;
	
	/**
	 * Tracking parameters for the purchase activity and the fragment's success page; each entry
	 * flow replaces them and destroy clears them.
	 */
	private HashMap<String, String> mTrackParams;

	/**
	 * Set only by purchaseFlowFromInternalActivity; in the other flows it stays null, so complain,
	 * showLoading and hideLoading calls guarded by a null check do nothing.
	 */
	private FragmentLogic mFragmentLogic;

	/**
	 * Created lazily by startSetupInternal and nulled by destroy; async listeners test it for null
	 * to learn that destroy ran while their call was pending.
	 */
	private IabHelper mHelper;

	PurchaseLogic(WeakReference<Activity> context) {
		mContext = context;
	}

	private Activity getContext() {
		return mContext.get();
	}
	
	/**
	 * The callback is swapped for an id here, and only that id travels through sign-in, the
	 * activity intent and later listeners.
	 */
	void purchaseFlow(final Solvoria.Callback<Purchase> callback, HashMap<String, String> trackParams) {
		mTrackParams = trackParams;
		
		// コールバックを登録
		final long callbackId = SolvoriaAdapter.getInstance().registCallback(callback);

		startPurchase(callbackId);
	}
	
	/**
	 * Called from inside the purchase activity, which receives the callback id through the intent
	 * extras set in startPurchaseActivity; the fragment logic is created first because
	 * showPurchase dereferences it, and no dialog is passed.
	 */
	void purchaseFlowFromInternalActivity(FragmentActivity context, long callbackId, HashMap<String, String> trackParams) {
		mFragmentLogic = new FragmentLogic(new WeakReference<FragmentActivity>(context));
		mTrackParams = trackParams;
		showPurchase(Solvoria.oAuth(), null, callbackId);
	}

	/**
	 * coinショップで任意の金額をクリックした際に発生するイベント
	 */
	void onCoinClicked(Activity act, String itemId, final long callbackId) {
		// Depends on an earlier setup call having created mHelper; if setup failed, the helper's
		// setup error is shown and the callback fails instead of a purchase being launched.
		if (mHelper.isSetup()) { // セットアップ済みの場合
			launchPurchaseFlow(act, itemId, callbackId);
		} else { // 初期化失敗
			complain(mHelper.getSetupErrorMsg());
			SolvoriaLog.group(LogGroupPurchase.ERROR).message("Init error occured, call set up. onCoinClicked: " + itemId).send();
			SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("Init error occured, call set up."));
		}
	}
	
	void getUnConsumePurchaseList(final long callbackId) {
		// Setup and inventory query end in a success callback carrying the SKUs of purchases not
		// yet consumed.
		startSetupInternal(callbackId, new UnConsumeListInventoryFinishedListener(callbackId));
	}
	
	void purchaseFlowFromProductId(final String productId, final long callbackId) {
		// Setup and inventory query end with the named product being settled and consumed, or a
		// failure if it is not in the inventory.
		startSetupInternal(callbackId, new SpecifyProductInventoryFinishedListener(productId, callbackId));
	}
	
	/**
	 * 非同期実施処理を終了済みにします
	 */
	void flagEndAsync() {
		// The null check allows this before any setup and after destroy.
		if(mHelper != null) mHelper.flagEndAsync();
	}

	/**
	 * IABセットアップ処理を実施します。
	 */
	void startSetup(final long callbackId) {
		// Setup and inventory query end with every leftover purchase the server recognises being
		// settled and consumed.
		startSetupInternal(callbackId, new SetupInventoryFinishedListener(callbackId));
	}
	
	/**
	 * IABセットアップ処理を実施します。
	 */
	private void startSetupInternal(final long callbackId, final IabHelper.QueryInventoryFinishedListener inventoryListener) {
		// A null mContext means destroy ran; the callback fails and no helper is created.
		if (mContext == null) {
			notifyContextError(callbackId);
			return ;
		}

		// helperがない場合は初期化する
		if (mHelper == null) {
			// Stored payloads are wiped before the first helper exists, so a new helper starts
			// with an empty duplicate table.
			initPayload();
			mHelper = new IabHelper(getContext());
			mHelper.enableDebugLogging(Config.IS_DEBUG);
		}

		// セットアップ済みの場合
		if (mHelper.isSetup()) {
			// An already set up helper goes straight to the same inventory query that the setup
			// listener below runs on success.
			AmLog.d(TAG, "Setup already finished.");

			// デバイス内にcoinが残っているかを照会する
			try {
				// An IllegalStateException from the helper becomes a callback failure instead of
				// reaching the caller.
				mHelper.queryInventoryAsync(inventoryListener);
			} catch (IllegalStateException e) {
				notifyStateError(callbackId, e);
			}

			return;
		}

		AmLog.d(TAG, "Starting setup.");

		// Setup is asynchronous; an unsuccessful result fails the callback, a successful one
		// continues with the inventory query.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			public void onIabSetupFinished(IabResult result) {
				AmLog.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					AmLog.d(TAG, "Problem setting up in-app billing: " + result);
					SolvoriaLog.group(LogGroupPurchase.ERROR).message("Problem setting up in-app billing: " + result).send();
					SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("Problem setting up in-app billing: " + result.getMessage()));
					return;
				}

				// セットアップ完了
				AmLog.d(TAG, "Setup successful. Querying inventory.");

				// デバイス内にcoinが残っているかを照会する
				try {
					mHelper.queryInventoryAsync(inventoryListener);
				} catch (IllegalStateException e) {
					notifyStateError(callbackId, e);
				}
			}
		});
	}

	/**
	 * 購入または消費処理の終了後に呼び出されます。
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The hosting activity must forward its results here so the listener registered in
		// launchPurchaseFlow is called; mHelper must exist at this point.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Order matters: the helper is disposed and nulled first, then payloads are cleared while
	 * mContext is still set, because initPayload returns without deleting once mContext is null.
	 */
	void destroy() {
		AmLog.d(TAG, "Destroy.");
		
		//　ヘルパーを破棄する
	    if (mHelper != null) { 
	    	try {
	    		mHelper.dispose();
	    	} catch(Exception e) {
	    		SolvoriaLog.group(LogGroupPurchase.ERROR).message("Dispose failured.").exception(e).send();
	    		AmLog.e(TAG, "Dispose failured.", e);
	    	}
	        // Nulled even when dispose threw, so pending listeners see null and report "Helper is
	        // null." instead of using a disposed helper.
	        mHelper = null; 
	    } 
	    
	    // ペイロードを初期化する
	    initPayload();
	    
	    // フラグメント
	    if (mFragmentLogic != null) {
	    	mFragmentLogic.destroy();
	    }
	    
	    mFragmentLogic = null; 
		mContext = null;
		
		if(mTrackParams != null) mTrackParams.clear();
		mTrackParams = null;
	}

	/**
	 * The profile request acts as a sign-in check: success opens the purchase activity, failure
	 * runs an OAuth login and opens the activity only after that login succeeds.
	 */
	private void startPurchase(final long callbackId) {

		// 認証されていない場合にはログインを促す
		SolvoriaAdapter.getInstance().graphMe(new AsyncResponseListener<GraphObject>() {

			@Override
			public void onSuccess(GraphObject result, Response response) {
				startActivity(callbackId);
			}

			@Override
			public void onFailure(HttpRequestException exception) {

				Solvoria.Callback<Void> loginCallback = new Solvoria.Callback<Void>() {

					@Override
					public void onSuccess(Void obj) {
						startActivity(callbackId);
					}

					@Override
					public void onFailure(SolvoriaException exception) {
						SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, exception);
					}
				};

				// Login needs the activity, so a destroyed logic fails the callback instead.
				if (mContext == null) {
					notifyContextError(callbackId);
				} else {
					Solvoria.oAuth().withActivity(getContext()).login(loginCallback);
				}
			}
		});

	}
	
	private void startActivity(final long callbackId) {
		if (mContext == null) {
			notifyContextError(callbackId);
		} else {
			startPurchaseActivity(getContext(), callbackId, mTrackParams);
		}
	}

	/**
	 * Static, so it works only from its arguments. SINGLE_TOP makes Android deliver the intent to
	 * an existing purchase activity at the top of the task instead of stacking a second one.
	 */
	private static void startPurchaseActivity(Activity context, long callbackId, HashMap<String, String> trackParams) {

		if (context == null) {
			notifyContextError(callbackId);
		} else {
			Intent intent = new Intent(context, SolvoriaPurchaseActivity.class);
			intent.putExtra(SolvoriaPurchaseActivity.BUNDLE_KEY_CALLBACK_ID, callbackId);
			intent.putExtra(SolvoriaPurchaseActivity.BUNDLE_KEY_TRACK_PARAMS, trackParams);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
		}
	}

	private void showPurchase(final Solvoria solvoria, final CustomWebDialog dialog, final long callbackId) {
		// Setup started here reports to a separate callback that only logs, so setup outcomes
		// never reach callbackId, which is kept for the dialog.
		Solvoria.Callback<Purchase> callback = new Solvoria.Callback<Purchase>() {

			@Override
			public void onSuccess(Purchase obj) {
				AmLog.d(TAG, "startSetup success.");
			}

			@Override
			public void onFailure(SolvoriaException e) {
				AmLog.e(TAG, "startSetup failure.", e);
			}
		};

		// アイテム状態をチェック
		startSetup(SolvoriaAdapter.getInstance().registCallback(callback));

		// ダイアログを生成
		// 既にダイアログが存在する場合
		// エラーハンドリングしてダイアログを起動しない
		if (!canOpenDialog()) {
			// canOpenDialog comes from the base dialog logic; when another dialog is open the call
			// fails with code 8101, although the setup above has already started.
			SolvoriaLog.group(LogGroupPurchase.ERROR).message("Dailog conflicts.").send();
			SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new PurchaseException(8101, "Dailog conflicts."));
			return;
		}
		// The fragment logic shows the purchase dialog and carries the caller's callback id and
		// tracking parameters.
		mFragmentLogic.showPurchase(solvoria, callbackId, dialog, mTrackParams);
	}
	
	private void launchPurchaseFlow(final Activity act, final String sku, final long callbackId) {
		// The server's credit call for the SKU returns a product whose purchaseId becomes the
		// developer payload of the store purchase; settlement later reads it back through
		// getDeveloperPayload.
		purchaseApi().credit(sku).executeAsync(new AsyncResponseListener<Product>() {

			@Override
			public void onSuccess(Product product, Response response) {

				AmLog.d(TAG, "purchaseIabCredit success payload:" + product.purchaseId);
				
				// ペイロードを保存
				if (isOverlapPayload(product.purchaseId, callbackId)) {
					// isOverlapPayload returns true for a duplicate, blank or unsaved payload;
					// this branch only logs and returns, so the purchase is not launched.
					SolvoriaLog.group(LogGroupPurchase.DEBUG).message("PurchaseIabCredit OverlapPayload:" + product.purchaseId + " sku:" + sku).send();
					return;
				}
				try {
					// 90001 is the request code given to the helper; the store's answer comes back
					// through handleActivityResult to PurchaseFinishedListener.
					mHelper.launchPurchaseFlow(act, sku, 90001, new PurchaseFinishedListener(callbackId), product.purchaseId);
				} catch (IllegalStateException e) {
					notifyStateError(callbackId, e);
				}
			}

			@Override
			public void onFailure(HttpRequestException exception) {
				AmLog.e(TAG, "purchaseIabCredit failure:", exception);
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("PurchaseIabCredit failure.").exception(exception).send();
				// Status codes pick the message: 403 shows the age-limit text, 423 the
				// invalid-account text, 503 the maintenance text, any other the generic failure;
				// this listener reports only through complain.
				if (exception.getStatusCode() == 403) {
					complain(RString.registFailureAgeLimit());
					return;
				}
				if (exception.getStatusCode() == 423) {
					complain(RString.registFailureAccountInvalid());
					return;
				}
				if (exception.getStatusCode() == 503) {
					complain(RString.maintenanceFailure());
					return;
				}
				complain(RString.registFailure());
			}
		});
	}
	
	/**
	 * 未消費のcoin商品を清算します
	 */
	private void purchaseIabCreditSettlement(final Purchase purchase, final boolean setup, final long callbackId) {
		// 未消費の商品があるのでサーバーに清算を要求する
		purchaseApi().settlement(purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature()).executeAsync(
				new AsyncResponseListener<Void>() {

					// The settlement call sends payload, original JSON and signature; local
					// consumption starts only after the server accepts, so a failed settlement
					// leaves the purchase unconsumed in the store inventory. The setup flag is
					// true from inventory listeners and false from PurchaseFinishedListener.
					@Override
					public void onSuccess(Void empty, Response response) {
						// 未消費の商品があればcoinとみなし消費(ローカル)
						// 消費処理に移る
						AmLog.d(TAG, "Purchase is coin. Starting coin consumption.");
						try {
							// The setup flag travels through the helper and comes back to
							// onConsumeFinished, which uses it to decide whether to load the
							// success page.
							mHelper.consumeAsync(purchase, new ConsumeFinishedListener(callbackId), setup);
						} catch (IllegalStateException e) {
							notifyStateError(callbackId, e);
						}
					}

					@Override
					public void onFailure(HttpRequestException exception) {
						AmLog.e(TAG, "PurchaseIabCreditSettlement error occured.", exception);
						SolvoriaLog.group(LogGroupPurchase.ERROR).message("PurchaseIabCreditSettlement error occured:" + purchase).exception(exception).send();
						
						// 清算要求がすでに完了している場合
						// 特にエラーとせず消費(ローカル)処理に移る
						if (exception.getStatusCode() == 409) {
							// A 409 conflict is taken to mean the server already settled this
							// payload, so local consumption goes ahead as on success.
							AmLog.d(TAG, "Purchase settlement conflict.");
							SolvoriaLog.group(LogGroupPurchase.ERROR).message("Purchase settlement conflict. purchase:" + purchase).exception(exception).send();
							try {
								mHelper.consumeAsync(purchase, new ConsumeFinishedListener(callbackId), setup);
							} catch (IllegalStateException e) {
								notifyStateError(callbackId, e);
							}			
						}
						else if (!setup) {
							// In the purchase flow the loading view shown by
							// PurchaseFinishedListener is hidden and a settlement message appears
							// before the failure is reported.
							mFragmentLogic.hideLoading();
							complain(RString.settlementFailure());
							SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId,
									new SolvoriaException(exception));

						} else {
							// In the setup flows there is no UI to update, so only the callback
							// fails.
							SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId,
									new SolvoriaException(exception));
						}
					}
				});
	}
	
	/**
	 * ペイロードの重複チェックと保存を実施します
	 */
	private synchronized boolean isOverlapPayload(String payload, final long callbackId) {

		// Returns false only when the payload was new and got inserted; true means do not launch,
		// covering a destroyed logic (callback failed), a blank payload, a stored payload and a
		// database error (message shown). Example: the first call with payload p inserts it and
		// returns false, a second call with p finds it and returns true.
		if (mContext == null) {
			notifyContextError(callbackId);
			return true;
		}
		if (StringUtil.isBlank(payload)) return true;

		PayloadDao dao = new PayloadDao(getContext().getApplicationContext());

		// Stored payloads are dumped only when debug logging is on.
		if (AmLog.isLoggable()) {
			List<PayloadEntity> entiryList = dao.selectAll();
			for (PayloadEntity entity : entiryList) {
				AmLog.d(TAG, "Save payload: " + entity.getPayload());
			}
		}

		PayloadEntity entity = new PayloadEntity();
		entity.setPayload(payload);

		try {
			// Lookup and insert are separate steps; the synchronized modifier keeps two calls on
			// this instance from both seeing no row, and keeps initPayload's delete out of the
			// gap.
			PayloadEntity saved = dao.selectByPayload(payload);
			// 既に存在する。重複している
			if (saved != null) return true;

			dao.insert(entity);
			return false;
		} catch (Exception e) {
			AmLog.e(TAG, "Save payload error occured, payload: " + entity.getPayload(), e);
			SolvoriaLog.group(LogGroupPurchase.ERROR).message("Save payload error occured, payload: " + entity.getPayload()).exception(e).send();
			complain(RString.registFailure());
		}

		return true;
	}
	
	/**
	 * 保存済みのペイロードを全て削除します
	 */
	private synchronized void initPayload() {
		// Does nothing after destroy has nulled mContext; a failed delete is logged and the stored
		// payloads stay.
		if (mContext == null) {
			return;
		}
		try {
			PayloadDao dao = new PayloadDao(getContext().getApplicationContext());
			dao.deleteAll();
		} catch (Exception e) {	
			AmLog.e(TAG, "Payload record can't delete.", e);
			SolvoriaLog.group(LogGroupPurchase.ERROR).message("Payload record can't delete all.").exception(e).send();
		}
	}

	private PurchaseApi purchaseApi() {
		// A new API object per call, so requests share no state through it.
		return new PurchaseApi();
	}

	/**
	 * Static so static startPurchaseActivity can use it.
	 */
	private static void notifyContextError(long callbackId) {
		SolvoriaLog.group(LogGroupPurchase.ERROR).message("Activity is dead.").send();
		SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("Activity is dead."));
	}

	private static void notifyStateError(long callbackId, Throwable e) {
		AmLog.d(TAG, "State error occued.", e);
		SolvoriaLog.group(LogGroupPurchase.ERROR).message("Illegal state error occured.").exception(e).send();
		SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("State error occued.", e));
	}
	
	private void complain(String msg) {
		// Messages appear only when fragment logic exists, i.e. in the internal-activity flow.
		if (mFragmentLogic != null) {
			mFragmentLogic.complain(msg);
		}
	}

	private void complain(String msg, Object[] args) {
		if (mFragmentLogic != null) {
			mFragmentLogic.complain(msg, args);
		}
	}

	/**
	 * Each instance carries one callback id and reads the outer fields when it runs, so it sees a
	 * destroy that happened meanwhile.
	 */
	class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		
		private long callbackId;
		
		public ConsumeFinishedListener(long callbackId) {
			this.callbackId = callbackId;
		}

		public void onConsumeFinished(Purchase purchase, IabResult result, boolean setup) {
			AmLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// ローディングを非表示にする
			if ( mFragmentLogic != null) {
				// Loading is hidden before any branch, so the spinner is cleared on success,
				// failure and the null-helper case alike.
				mFragmentLogic.hideLoading();
			}

			// A null helper means destroy ran during consumption.
			if (mHelper == null) {
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("Helper is null.").send();
				SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("Helper is null."));
				return;
			}

			if (result.isSuccess()) {
				AmLog.d(TAG, "success result:" + result);
				// 消費処理終了
				if (!setup) {
					// Only the purchase flow (setup false) loads the fragment's success page with
					// the tracking parameters; both branches then report the purchase as success.
					if(mFragmentLogic != null) mFragmentLogic.consumeSuccessloadUrl(mTrackParams);
					SolvoriaAdapter.getInstance().notifyCallbackSuccess(callbackId, purchase);
				}
				else {
					SolvoriaAdapter.getInstance().notifyCallbackSuccess(callbackId, purchase);
				}
			} else {
				AmLog.d(TAG, "fail result:" + result);
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("ConsumeFinish failed. result" + result).send();
				// A failed local consume fails the callback although the server has already
				// settled the purchase.
				SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("fail result:" + result));
			}

			// 消費処理終了
			AmLog.d(TAG, "End consumption flow.");
		}
	}

	// 購入時のリスナー---
	class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		
		private long callbackId;

		public PurchaseFinishedListener(long callbackId) {
			this.callbackId = callbackId;
		}

		/**
		 * Success shows loading and starts settlement with setup false. The null-helper and
		 * failure paths only show a message, with the result as the format argument, and do not
		 * notify callbackId.
		 */
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (result != null) AmLog.d(TAG, "mPurchaseFinishedListener result:" + result.getResponse());
			if (purchase != null) AmLog.d(TAG, "mPurchaseFinishedListener purchase: " + purchase.getSku());

			if (mHelper == null) {
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("Helper is null.").send();
				complain(RString.registGoogleFailure(), new Object[] { "Helper is null." });
				return;
			}

			if (result.isFailure()) {
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("PurchaseFinishedListener failed. result:" + result).send();
				complain(RString.registGoogleFailure(), new Object[] { result });
				return;
			}

			// 購入成功
			AmLog.d(TAG, "Purchase successful.");
			
			if(mFragmentLogic != null) mFragmentLogic.showLoading();
			
			// 未消費の商品があるのでサーバーに清算を要求する
			purchaseIabCreditSettlement(purchase, false, callbackId);
		}
	}

	class SetupInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
		
		private long callbackId;

		public SetupInventoryFinishedListener(long callbackId) {
			this.callbackId = callbackId;
		}

		/**
		 * A successful query is matched against the server's product ids, and each id found in the
		 * inventory is settled and consumed with setup true. Every settlement reports to the same
		 * callbackId, so the callback may fire once per leftover purchase, or never when none is
		 * found. Example: server ids a and b with only b in the inventory settle b alone.
		 */
		public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
			AmLog.d(TAG, "Query inventory finished. result:" + result);

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("Helper is null.").send();
				SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("Helper is null."));
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				AmLog.d(TAG, "Failed to query inventory. result:[" + result + "]");
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("Failed to query inventory. result:[" + result + "]").send();
				SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("Failed to query inventory. result:[" + result + "]"));
				return;
			}

			//　アイテムを取得できた場合にはユーザーが購入したアイテムか確認する
			AmLog.d(TAG, "Query inventory was successful.");
			
			// The server list decides which inventory items count as coins to settle; a failed
			// list request fails the callback.
			purchaseApi().products().executeAsync(new AsyncResponseListener<String[]>() {

				@Override
				public void onSuccess(String[] result, Response response) {
					// A null id array ends the flow without notifying the callback.
					if (result != null) {
						for (String resultId : result) {
							Purchase unConsumePurchase = inventory.getPurchase(resultId);
							AmLog.d(TAG, "unConsumePurchase:" + resultId + ":" + unConsumePurchase);

							// If we have coin. Consume it now
							if (unConsumePurchase != null) {
								AmLog.d(TAG, "We have coin. Consuming it.:" + unConsumePurchase.getSku());
								purchaseIabCreditSettlement(unConsumePurchase, true, callbackId);
							}
						}
					}
				}

				@Override
				public void onFailure(HttpRequestException exception) {
					AmLog.e(TAG, "GetIabProducts error occured.", exception);
					SolvoriaLog.group(LogGroupPurchase.ERROR).message("GetIabProducts error occured.").exception(exception).send();
					SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("GetIabProducts error occured.", exception));
				}
			});
		}
	}
	
	class UnConsumeListInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
		
		private long callbackId;

		public UnConsumeListInventoryFinishedListener(long callbackId) {
			this.callbackId = callbackId;
		}

		public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
			AmLog.d(TAG, "Query inventory finished. result:" + result);

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("Helper is null.").send();
				SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("Helper is null."));
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				AmLog.d(TAG, "Failed to query inventory. result:[" + result + "]");
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("Failed to query inventory. result:[" + result + "]").send();
				SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("Failed to query inventory. result:[" + result + "]"));
				return;
			}

			//　アイテムを取得できた場合にはユーザーが購入したアイテムか確認する
			AmLog.d(TAG, "Query inventory was successful.");
			
			purchaseApi().products().executeAsync(new AsyncResponseListener<String[]>() {

				@Override
				public void onSuccess(String[] result, Response response) {
					// SKUs are collected instead of settled. Example: server ids a, b and c with a
					// and c in the inventory give success with a and c; a null array gives an
					// empty list.
					List<String> ret = new ArrayList<String>();
					if (result != null) {
						for (String resultId : result) {
							Purchase unConsumePurchase = inventory.getPurchase(resultId);
							AmLog.d(TAG, "unConsumePurchase:" + resultId + ":" + unConsumePurchase);

							if (unConsumePurchase != null) {
								ret.add(unConsumePurchase.getSku());
							}
						}
					}
					
					SolvoriaAdapter.getInstance().notifyCallbackSuccess(callbackId, ret);
				}

				@Override
				public void onFailure(HttpRequestException exception) {
					AmLog.e(TAG, "GetIabProducts error occured.", exception);
					SolvoriaLog.group(LogGroupPurchase.ERROR).message("GetIabProducts error occured.").exception(exception).send();
					SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("GetIabProducts error occured.", exception));
				}
			});
		}
	}
	
	class SpecifyProductInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {

		private String productId;
		
		private long callbackId;

		public SpecifyProductInventoryFinishedListener(String productId, long callbackId) {
			this.productId = productId;
			this.callbackId = callbackId;
		}

		public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
			AmLog.d(TAG, "Query inventory finished. result:" + result);

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("Helper is null.").send();
				SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("Helper is null."));
				return;
			}
			
			// A null productId is caught only after the helper check, and before the inventory
			// result is examined.
			if ( productId == null ) {
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("ProductId is null.").send();
				SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("ProductId is null."));
				return;				
			}
			
			// Is it a failure?
			if (result.isFailure()) {
				AmLog.d(TAG, "Failed to query inventory. result:[" + result + "]");
				SolvoriaLog.group(LogGroupPurchase.ERROR).message("Failed to query inventory. result:[" + result + "]").send();
				SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new SolvoriaException("Failed to query inventory. result:[" + result + "]"));
				return;
			}

			//　アイテムを取得できた場合にはユーザーが購入したアイテムか確認する
			AmLog.d(TAG, "Query inventory was successful.");
			
			// An exact lookup of the one product: if found it is settled and consumed with setup
			// true, otherwise the callback fails with code 8201.
			Purchase unConsumePurchase = inventory.getPurchase(productId);
			AmLog.d(TAG, "unConsumePurchase:" + productId + ":" + unConsumePurchase);

			// If we have coin. Consume it now
			if (unConsumePurchase != null) {
				AmLog.d(TAG, "We have coin. Consuming it.:" + unConsumePurchase.getSku());
				purchaseIabCreditSettlement(unConsumePurchase, true, callbackId);
			}
			else {
				SolvoriaAdapter.getInstance().notifyCallbackFailure(callbackId, new PurchaseException(8201, "Non unconsume product. id:" + productId));
			}
			
			// Logged on both branches, after the callback has already been told the outcome or
			// settlement has begun.
			AmLog.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	}
	
}
