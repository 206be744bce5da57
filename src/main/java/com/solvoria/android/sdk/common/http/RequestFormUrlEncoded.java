/*
 * Encodes the request parameters as an application/x-www-form-urlencoded body and leaves the URL
 * as set. getEntity returns the body as an HttpEntity in UTF-8, while writeTo writes the same text
 * to a writer in the charset it is given. With no parameters, the entity is empty and writeTo
 * writes nothing.
 */
package com.solvoria.android.sdk.common.http;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class RequestFormUrlEncoded extends AbstractRequestString {

    protected RequestFormUrlEncoded(Builder builder) {
        super(builder);
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public String getRequestUrl() {
        // Parameters travel in the body, so no query string is added.
        return getUrl();
    }

    @Override
    public HttpEntity getEntity() throws HttpRequestException {
        StringEntity stringEntity = null;
        final Map<String, String> parameters = getParameters();
        if(parameters != null && !parameters.isEmpty()) {
            final int size = parameters.size();
            final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>(size);
            // Pairs follow the map's iteration order; {name: "a b", x: "1&2"} becomes
            // name=a+b&x=1%262, in whatever order the map yields.
            for(Map.Entry<String, String> entry : parameters.entrySet()) {
                paramList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            try {
                stringEntity = new UrlEncodedFormEntity(paramList, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
                throw new HttpRequestException(e);
            }
        } else {
            try {
                // An empty entity rather than null, so a body of zero length is always returned.
                stringEntity = new StringEntity("", HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
                throw new HttpRequestException(e);
            }
        }
        return stringEntity;
    }

    @Override
    void writeTo(PrintWriter writer, String charset) throws HttpRequestException {
        final Map<String, String> parameters = getParameters();
        if(parameters != null && !parameters.isEmpty()) {
            final int size = parameters.size();
            final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>(size);
            for(Map.Entry<String, String> entry : parameters.entrySet()) {
                paramList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            // Only this path uses the caller's charset; flush pushes the text to the underlying
            // stream at once.
            writer.append(URLEncodedUtils.format(paramList, charset)).flush();
        }
    }

}
