package com.solvoria.android.sdk.purchase;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.Config;
import com.solvoria.android.sdk.common.HttpHeader;
import com.solvoria.android.sdk.common.http.ApiRequest;
import com.solvoria.android.sdk.common.http.json.JsonParser;
import com.solvoria.android.sdk.common.http.json.JsonicParser;

class PurchaseRequest {

	/**
	 * A single parser is shared by every purchase request; its debug flag comes from Config.
	 */
	private static final JsonParser sJsonParser = new JsonicParser(Config.IS_DEBUG);
	
	static JsonParser getJsonParser() {
		return sJsonParser;
	}
	
	/**
	 * Create a base builder for api
	 * Create new builder for each request
	 * 
	 * @param url the API URL
	 * @return a builder with the common headers set
	 */
	static ApiRequest.Builder authorizedRequest(String url) {
		// Returns a new builder on each call, so headers from one request never carry over. The
		// Authorization value is read at call time, and Accept-Encoding is passed null when gzip
		// is off.
		return ApiRequest.build(url)
				.header("User-Agent", HttpHeader.getValueUserAgent())
				.header("Accept-Encoding", HttpHeader.isAcceptGzip() ? HttpHeader.getValueAcceptGzip() : null)
				.header("Authorization", HttpHeader.getValueAuthorize(Solvoria.oAuth()));
	}
}
