/*
 * Request kind that sends all builder parameters as one JSON object in the body, in UTF-8, to the
 * URL without a query string, either as an HttpEntity or written straight to a stream.
 */
package com.solvoria.android.sdk.common.http.json;

import com.solvoria.android.sdk.common.http.ApiRequest;
import com.solvoria.android.sdk.common.http.HttpRequestException;

import net.arnx.jsonic.JSON;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * パラメータをJSONオブジェクトの本文で送るリクエスト。
 */
public class RequestJson extends ApiRequest {

    private static final String CONTENT_TYPE = "application/json; charset=UTF-8";

    protected RequestJson(Builder builder) {
        super(builder);
    }

    public static ApiRequest create(ApiRequest.Builder builder) {
        return new RequestJson(builder);
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public String getRequestUrl() {
        // Parameters travel only in the body, so the URL is used as given.
        return getUrl();
    }

    @Override
    public HttpEntity getEntity() throws HttpRequestException {
        try {
            final StringEntity entity = new StringEntity(toJson(), getCharset());
            entity.setContentType(CONTENT_TYPE);
            return entity;
        } catch (UnsupportedEncodingException e) {
            throw new HttpRequestException(e);
        }
    }

    @Override
    public void writeToOutput(OutputStream os) throws HttpRequestException {
        try {
            // E.g. parameters group=ERROR and time=5 are sent as one object with string members
            // group and time.
            os.write(toJson().getBytes(getCharset()));
            os.flush();
        } catch (IOException e) {
            // A charset failure and a stream write failure both land here, since
            // UnsupportedEncodingException is an IOException.
            throw new HttpRequestException(e);
        }
    }

    private String toJson() {
        return JSON.encode(getParameters());
    }
}
