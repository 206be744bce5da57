/*
 * Runs one ApiRequest with a fixed HTTP method through HttpRequesterUrlConnection and converts the
 * body to the requested type, either on the calling thread with execute or in an AsyncTask with
 * executeAsync. The static factories pick GET or POST, the target class and an optional
 * JsonParser, and parse then chooses between no result, the raw string or decoded JSON. In the
 * async path a transport failure skips parsing, a parse failure becomes an HttpRequestException
 * carrying the body, and a listener, if given, gets one of onSuccess or onFailure on the main
 * thread.
 */
package com.solvoria.android.sdk.common.http;

import android.os.AsyncTask;

import com.solvoria.android.sdk.common.http.json.JsonParser;
import com.solvoria.android.sdk.common.util.AmLog;

/**
 * {@link ApiRequest}を実行し、レスポンスの本文を{@code T}に変換します。
 * {@code Void.class}は変換しません (結果は null)。get(ApiRequest) は本文の文字列を返します。
 */
public class ApiExecutor<T> {

    private static final String TAG = ApiExecutor.class.getSimpleName();

    private final ApiRequest mApiRequest;

    private final HttpMethod mHttpMethod;

    private final Class<T> mType;

    private final JsonParser mJsonParser;

    private ApiExecutor(ApiRequest apiRequest, HttpMethod httpMethod, Class<T> type,
            JsonParser jsonParser) {
        mApiRequest = apiRequest;
        mHttpMethod = httpMethod;
        mType = type;
        mJsonParser = jsonParser;
    }

    public static <T> ApiExecutor<T> get(ApiRequest apiRequest, Class<T> type, JsonParser jsonParser) {
        return new ApiExecutor<T>(apiRequest, HttpMethod.GET, type, jsonParser);
    }

    public static ApiExecutor<String> get(ApiRequest apiRequest) {
        // No parser is given, so parse returns the body string cast to String.
        return new ApiExecutor<String>(apiRequest, HttpMethod.GET, String.class, null);
    }

    public static <T> ApiExecutor<T> post(ApiRequest apiRequest, Class<T> type, JsonParser jsonParser) {
        return new ApiExecutor<T>(apiRequest, HttpMethod.POST, type, jsonParser);
    }

    /**
     * Basic認証の資格情報を設定します。以後のすべてのリクエストに使われます。
     * The requester's authenticator has no host or port, and none of the callers pass a realm, so
     * the credentials answer any host and realm.
     */
    public static void setBasicAuthorize(String host, int port, String user, String password) {
        HttpRequesterUrlConnection.setBasicAuthorize(user, password, null);
    }

    /**
     * 呼び出したスレッドでリクエストを実行します。ワーカースレッドから呼び出してください。
     *
     * @throws HttpRequestException 通信に失敗した場合、またはステータスが2xx以外の場合
     */
    public Response execute() throws HttpRequestException {
        // Each call builds a new requester, so one executor can be run again and sends the same
        // request each time.
        return new HttpRequesterUrlConnection(mApiRequest).execute(mHttpMethod);
    }

    /**
     * バックグラウンドでリクエストを実行し、結果をメインスレッドで listener に通知します。
     */
    public void executeAsync(AsyncResponseListener<T> listener) {
        // A fresh task is made per call; AsyncTask.execute has to be called on the main thread.
        new ApiTask<T>(this, listener).execute();
    }

    /**
     * A type that is not String with no parser makes the cast throw ClassCastException, which the
     * async path reports as a parse failure.
     */
    private T parse(Response response) throws Exception {
        if (mType == Void.class) {
            return null;
        }
        if (mJsonParser == null) {
            return mType.cast(response.getStringBody());
        }
        return mJsonParser.parse(response.getStringBody(), mType);
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute in its fields: mException set means
     * failure, otherwise mResult and mResponse hold the success.
     */
    private static class ApiTask<T> extends AsyncTask<Void, Void, Void> {

        private final ApiExecutor<T> mExecutor;

        private final AsyncResponseListener<T> mListener;

        private Response mResponse;

        private T mResult;

        private HttpRequestException mException;

        ApiTask(ApiExecutor<T> executor, AsyncResponseListener<T> listener) {
            mExecutor = executor;
            mListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mResponse = mExecutor.execute();
            } catch (HttpRequestException e) {
                AmLog.d(TAG, "request failure.", e);
                mException = e;
                return null;
            }
            try {
                mResult = mExecutor.parse(mResponse);
            } catch (Exception e) {
                AmLog.d(TAG, "parse failure.", e);
                // The body is attached so the caller can see the text that failed to parse.
                mException = new HttpRequestException(e).addBody(mResponse.getStringBody());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no listener the request still runs and its result is discarded.
            if (mListener == null) {
                return;
            }
            if (mException != null) {
                mListener.onFailure(mException);
            } else {
                mListener.onSuccess(mResult, mResponse);
            }
        }
    }
}
