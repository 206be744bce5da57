/*
 * Builds the three purchase API calls as ApiExecutor objects without running them; each starts
 * from PurchaseRequest's builder with its common headers and shares its JSON parser.
 */
package com.solvoria.android.sdk.purchase;

import com.solvoria.android.sdk.common.Constants;
import com.solvoria.android.sdk.common.http.ApiExecutor;
import com.solvoria.android.sdk.common.http.ApiRequest;
import com.solvoria.android.sdk.common.http.json.RequestJson;
import com.solvoria.android.sdk.purchase.dto.Product;

class PurchaseApi {

	public static final String TAG = PurchaseApi.class.getSimpleName();

	PurchaseApi() {
	}

	/**
	 * GIAB商品一覧APIを取得.
	 * */
	ApiExecutor<String[]> products() {
		String apiUrl = Constants.PURCHASE_API_URL + "purchase/giabProduct";
		ApiRequest request = PurchaseRequest.authorizedRequest(apiUrl).create();

		// A GET with no parameters whose response is read as a string array.
		return ApiExecutor.get(request, String[].class, PurchaseRequest.getJsonParser());
	}

	/**
	 * GIABクレジットAPIを取得.
	 * @return Product
	 * */
	ApiExecutor<Product> credit(String productId) {
		String apiUrl = Constants.PURCHASE_API_URL + "purchase/giabCredit";

		// Posts productId as a JSON body; the reply is parsed into a Product.
		ApiRequest request = RequestJson.create(PurchaseRequest.authorizedRequest(apiUrl)
				.parameter("productId",
									productId));

		return ApiExecutor.post(request, Product.class, PurchaseRequest.getJsonParser());
	}

	/**
	 * GIABクレジットAPI結果報告
	 * */
	ApiExecutor<Void> settlement(String purchasedId, String inappPurchaseData, String inappDataSignature) {
		// The purchase id goes into the path, while the purchase data and signature are posted as
		// JSON and the result is read as Void.
		String apiUrl = Constants.PURCHASE_API_URL + "purchase/giabCredit/" + purchasedId;

		ApiRequest request = RequestJson.create(PurchaseRequest.authorizedRequest(apiUrl)
				.parameter("inappPurchaseData",
						inappPurchaseData)
				.parameter("inappDataSignature",
						inappDataSignature));

		return ApiExecutor.post(request, Void.class, PurchaseRequest.getJsonParser());
	}
}
