/*
 * Connects Unity calls to the in-app billing SDK. Each request method first calls create() so
 * billing is set up, then builds an SDK callback and starts the SDK call. The callback encodes
 * success or failure as JSON through ASUStructs and passes it to ASUController.Callback together
 * with the caller's callToken, so the Unity side can match each reply to its request. Every method
 * is synchronized on the instance, which guards the shared _isCreate flag.
 */
package com.github.brasaza.unityamebame;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.purchase.IABilling;
import com.solvoria.android.sdk.purchase.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

public class ASUPurchase {
	
	// ASUDebug
	private static final String DEBUG_TAG = "ASUPurchase";

	/**
	 * True from create() until destroy(); it keeps the SDK create and destroy calls paired so each
	 * runs only once per cycle.
	 */
	private boolean _isCreate = false;

	/**
	 * Calling this again does nothing until destroy() clears the flag. It binds billing to
	 * UnityPlayer.currentActivity, so the Unity activity must already exist.
	 */
	protected synchronized void create() {
		if (!_isCreate) {
			ASUDebug.d(DEBUG_TAG, DEBUG_TAG+"::create()");
			_isCreate = true;
			
			IABilling.create(UnityPlayer.currentActivity);
		}
	}

	/**
	 * After this, the next request method sets up billing again through its own create() call.
	 */
	protected synchronized void destroy() {
		if (_isCreate) {
			ASUDebug.d(DEBUG_TAG, DEBUG_TAG+"::destroy()");
			_isCreate = false;

			IABilling.destroy();
		}
	}
	
	protected synchronized void start(final String callToken) {		
		
		ASUDebug.d(DEBUG_TAG, DEBUG_TAG+"::start():" + callToken);

		create();

		// The SDK may invoke this after start() has returned; callToken is captured as final so
		// the reply still reaches the right caller.
		final Solvoria.Callback<Purchase> callback = new Solvoria.Callback<Purchase>() {

			@Override
			public void onSuccess(Purchase result) {

				ASUDebug.d("DEBUG_TAG", DEBUG_TAG+"::start() Success.");
				// The Purchase object is not encoded, so a success reply is a PurchaseResult whose
				// error is null.
				ASUController.Callback(callToken, ASUStructs.createPurchaseResult());

			}

			@Override
			public void onFailure(SolvoriaException error) {

				ASUDebug.d("DEBUG_TAG", DEBUG_TAG+"::start() Failure.");
				// The purchase error variant keeps the SDK's raw error code rather than the mapped
				// ASFoundation code.
				ASUController.Callback(callToken, ASUStructs.createPurchaseResult(error));
				return;

			}
		};

		HashMap<String, String> params = new HashMap<String, String>();

		String appId = ASUBindings.ASFoundationGetApplicationIdImmediately();
		// An appId is sent only when it is non-empty; otherwise the SDK gets an empty parameter
		// map.
		if (appId != null && 0 < appId.length()) {
			params.put("appId", appId);
		}

		IABilling.startPurchase(callback, params);


	}

	protected synchronized void getUnConsumePurchaseList(final String callToken) {
		
		ASUDebug.d(DEBUG_TAG, DEBUG_TAG+"::getUnConsumePurchaseList():" + callToken);

		create();

		final Solvoria.Callback<List<String>> callback = new Solvoria.Callback<List<String>>() {

			@Override
			public void onSuccess(List<String> unConsumeList) {

				ASUDebug.d("DEBUG_TAG", DEBUG_TAG+"::getUnConsumePurchaseList() Success.");
				// The SDK's list goes into the JSON unchanged.
				ASUController.Callback(callToken, ASUStructs.createUnConsumePurchaseListResult(unConsumeList));

			}

			@Override
			public void onFailure(SolvoriaException error) {

				ASUDebug.d("DEBUG_TAG", DEBUG_TAG+"::getUnConsumePurchaseList() Failure.");
				ASUController.Callback(callToken, ASUStructs.createUnConsumePurchaseListResult(error));
				return;

			}
		};

		IABilling.getUnConsumePurchaseList(callback);
	}

	/**
	 * productId is used only for the SDK retry call and for logging; the reply JSON does not
	 * contain it.
	 */
	protected synchronized void retryPurchase(final String callToken, final String productId) {

		ASUDebug.d(DEBUG_TAG, DEBUG_TAG+"::retryPurchase():" + callToken + "," + productId);

		create();

		final Solvoria.Callback<Purchase> callback = new Solvoria.Callback<Purchase>() {

			@Override
			public void onSuccess(Purchase result) {

				ASUDebug.d("DEBUG_TAG", DEBUG_TAG+"::retryPurchase() Success." + productId);
				ASUController.Callback(callToken, ASUStructs.createPurchaseResult());

			}

			@Override
			public void onFailure(SolvoriaException error) {

				ASUDebug.d("DEBUG_TAG", DEBUG_TAG+"::retryPurchase() Failure." + productId);
				ASUController.Callback(callToken, ASUStructs.createPurchaseResult(error));
				return;

			}
		};

		IABilling.retryPurchase(productId, callback);
	}
}
