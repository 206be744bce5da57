/*
 * Sends the string set with setBody under a chosen Content-Type, and puts the request parameters
 * in the URL query string instead of the body. getEntity and writeTo both send mBody, the first as
 * a UTF-8 entity and the second through the writer. A null body becomes an empty entity or no
 * output.
 */
package com.solvoria.android.sdk.common.http;

import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class RequestPlain extends AbstractRequestString {

    private static final String DEFAULT_CONTENT_TYPE = "text/plain";

    private String mBody;

    /**
     * Content-Typeヘッダ。未設定の場合は"text/plain"が適用される。
     */
    private String mContentType;

    protected RequestPlain(Builder builder) {
        super(builder);
    }

    @Override
    public String getContentType() {
        // An empty string counts as unset, just like null.
        return !TextUtils.isEmpty(mContentType) ? mContentType : DEFAULT_CONTENT_TYPE ;
    }

    @Override
    public String getRequestUrl() {
    	final Map<String, String> parameters = getParameters();
    	final String requesetUrl;
    	if(parameters != null && !parameters.isEmpty()){
            final int size = parameters.size();
            final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>(size);
            // Pairs follow the map's iteration order.
            for(Map.Entry<String, String> entry : parameters.entrySet()) {
                paramList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
    		final StringBuffer sb = new StringBuffer(getUrl());
    		// The query is always encoded in UTF-8 and appended after '?'; a base u with {q: "a
    		// b", n: "1"} gives u?q=a+b&n=1.
    		sb.append('?').append(URLEncodedUtils.format(paramList, HTTP.UTF_8));
    		requesetUrl = sb.toString();
    	}else{
    		requesetUrl = getUrl();
    	}
        return requesetUrl;
    }

    @Override
    public HttpEntity getEntity() throws HttpRequestException {
        StringEntity entity;
        try {
            // A null body is sent as an empty entity rather than failing.
            entity = new StringEntity(mBody != null ? mBody : "" , HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
        	throw new HttpRequestException(e);
		}
        return entity;
    }

    @Override
    void writeTo(PrintWriter writer, String charset) throws HttpRequestException {
        if(mBody != null) {
            // The charset argument is not used; the writer's own encoding applies.
            writer.append(mBody).flush();
        }
    }

    public RequestPlain setBody(String body) {
        mBody = body;
        return this;
    }

    public RequestPlain setContentType(String contentType) {
        mContentType = contentType;
        return this;
    }

}
