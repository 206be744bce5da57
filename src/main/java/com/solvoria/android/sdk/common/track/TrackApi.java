/*
 * Sends one stored track to the track server as a blocking JSON POST and returns the Response.
 * track builds the request with a User-Agent header, then adds the app id, the login user id, the
 * entity's action, option and creation time, and each extra parameter. Any pair whose key or value
 * is null is dropped. The request runs through ApiExecutor with a JsonicParser, and a failure
 * surfaces as HttpRequestException.
 */
package com.solvoria.android.sdk.common.track;

import com.solvoria.android.sdk.common.Constants;
import com.solvoria.android.sdk.common.HttpHeader;
import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.http.ApiExecutor;
import com.solvoria.android.sdk.common.http.ApiRequest;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.http.json.JsonicParser;
import com.solvoria.android.sdk.common.http.json.RequestJson;

import java.util.Map;

/**
 * トラックをConstants.TRACK_SERVER_URLへ同期送信します。ワーカースレッドから呼び出してください。
 */
final class TrackApi {

    private TrackApi() {
    }

    static Response track(Solvoria solvoria, TrackEntity entity) throws HttpRequestException {
        ApiRequest.Builder builder = ApiRequest.build(Constants.TRACK_SERVER_URL)
                .header("User-Agent", HttpHeader.getValueUserAgent());
        parameter(builder, "appId", solvoria.getAppId());
        parameter(builder, "userId", solvoria.getLoginUserId());
        parameter(builder, "action", entity.getAction());
        parameter(builder, "option", entity.getOption());
        // createdAt is kept in seconds (see TrackEntity), so this sends a decimal count of seconds
        // such as 1700000000.
        parameter(builder, "time", String.valueOf(entity.getCreatedAt()));
        // Extra params are added after the fixed ones, so a param named like a fixed key reaches
        // the builder a second time.
        for (Map.Entry<String, String> param : entity.getParams().entrySet()) {
            parameter(builder, param.getKey(), param.getValue());
        }
        return ApiExecutor.post(RequestJson.create(builder), Void.class, new JsonicParser()).execute();
    }

    /**
     * The single null guard for every field: a missing login user id omits userId instead of
     * sending an empty value.
     */
    private static void parameter(ApiRequest.Builder builder, String key, String value) {
        if (key != null && value != null) {
            builder.parameter(key, value);
        }
    }
}
