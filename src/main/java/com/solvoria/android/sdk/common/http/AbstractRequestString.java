/*
 * Base for requests whose body is text: writeToOutput builds a writer in the request charset,
 * hands it to the subclass's writeTo, then flushes.
 */
package com.solvoria.android.sdk.common.http;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * 本文を文字列で書き出すリクエスト。
 */
public abstract class AbstractRequestString extends ApiRequest {

    protected AbstractRequestString(Builder builder) {
        super(builder);
    }

    @Override
    public void writeToOutput(OutputStream os) throws HttpRequestException {
        final String charset = getCharset();
        final PrintWriter writer;
        try {
            // An unknown charset name fails here and is rethrown as HttpRequestException before
            // anything is written.
            writer = new PrintWriter(new OutputStreamWriter(os, charset));
        } catch (UnsupportedEncodingException e) {
            throw new HttpRequestException(e);
        }
        writeTo(writer, charset);
        // The writer buffers, so it is flushed; it is not closed, which leaves the stream open for
        // its owner.
        writer.flush();
    }

    abstract void writeTo(PrintWriter writer, String charset) throws HttpRequestException;
}
