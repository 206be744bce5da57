/*
 * Describes one HTTP call, with its URL, ordered parameters and headers and per-request connection
 * settings, built through the nested Builder and finished as one of three request kinds. create
 * gives a request sending parameters in the query, createFormUrlEncoded a form body, and
 * RequestJson.create a JSON body; each subclass supplies the content type, the final URL and the
 * body as an HttpEntity or as bytes on a stream.
 */
package com.solvoria.android.sdk.common.http;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * APIリクエスト。{@code ApiRequest.build(url).header(..).parameter(..).create()} で作成します。
 */
public abstract class ApiRequest {

    private static final String DEFAULT_CHARSET = "UTF-8";

    private final String mUrl;

    private final Map<String, String> mParameters;

    private final Map<String, String> mRequestHeaders;

    /**
     * Each request gets its own settings, starting with redirects followed and both timeouts 0, so
     * the HttpConfig values apply.
     */
    private final ApiSetting mApiSetting = new ApiSetting();

    /**
     * The builder's maps are copied, so a request never changes when the builder is reused.
     */
    protected ApiRequest(Builder builder) {
        mUrl = builder.mUrl;
        // LinkedHashMap keeps the order in which names were added, so parameters and headers go
        // out in builder call order.
        mParameters = new LinkedHashMap<String, String>(builder.mParameters);
        mRequestHeaders = new LinkedHashMap<String, String>(builder.mRequestHeaders);
    }

    public static Builder build(String url) {
        return new Builder(url);
    }

    public abstract String getContentType();

    /**
     * @return 接続先のURL (クエリを含む)
     */
    public abstract String getRequestUrl();

    public abstract HttpEntity getEntity() throws HttpRequestException;

    /**
     * リクエストボディを書き出します。POSTの場合のみ呼ばれます。
     */
    public abstract void writeToOutput(OutputStream os) throws HttpRequestException;

    protected String getUrl() {
        return mUrl;
    }

    protected Map<String, String> getParameters() {
        return mParameters;
    }

    /**
     * UTF-8 unless a subclass overrides it; subclasses encode their bodies with this value.
     */
    protected String getCharset() {
        return DEFAULT_CHARSET;
    }

    Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    ApiSetting getApiSetting() {
        return mApiSetting;
    }

    /**
     * 接続の設定。タイムアウトが 0 以下の場合は HttpConfig の値を使用します。
     */
    static class ApiSetting {

        boolean isStopRedirect;

        int readTimeout;

        int connectTimeout;
    }

    public static class Builder {

        private final String mUrl;

        private final Map<String, String> mParameters = new LinkedHashMap<String, String>();

        private final Map<String, String> mRequestHeaders = new LinkedHashMap<String, String>();

        private boolean mUseHttpClient;

        Builder(String url) {
            mUrl = url;
        }

        /**
         * A null value leaves the header out of the request.
         */
        public Builder header(String name, String value) {
            mRequestHeaders.put(name, value);
            return this;
        }

        public Builder parameter(String name, String value) {
            // Reusing a name replaces its value but keeps its first position, e.g. a=1, b=2, a=3
            // yields a=3, b=2.
            mParameters.put(name, value);
            return this;
        }

        /**
         * Only the HttpURLConnection requester exists, so the flag is kept but selects nothing else.
         */
        public Builder useHttpClient() {
            mUseHttpClient = true;
            return this;
        }

        /**
         * @return パラメータをURLのクエリで送るリクエスト
         */
        public ApiRequest create() {
            return new RequestPlain(this);
        }

        /**
         * @return パラメータを application/x-www-form-urlencoded の本文で送るリクエスト
         */
        public ApiRequest createFormUrlEncoded() {
            return new RequestFormUrlEncoded(this);
        }
    }
}
