/*
 * Multipart part for a text value: encoded as UTF-8, marked 8bit, with no filename, and typed
 * text/plain; charset=UTF-8 unless another type is given.
 */
package com.solvoria.android.sdk.common.http;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 文字列のパート。本文はUTF-8で書き出します。
 */
class ContentString extends Content {

    private static final String CHARSET = "UTF-8";

    private static final String DEFAULT_CONTENT_TYPE = "text/plain; charset=" + CHARSET;

    private final String mValue;

    private final String mContentType;

    ContentString(String name, String value) {
        this(name, value, null);
    }

    ContentString(String name, String value, String contentType) {
        super(name);
        mValue = value;
        mContentType = contentType;
    }

    @Override
    String getContentDisposition() {
        return RequestMultipart.getContentDispositionValue(getName(), null);
    }

    @Override
    String getContentType() {
        // A null or empty type falls back to the default.
        return !TextUtils.isEmpty(mContentType) ? mContentType : DEFAULT_CONTENT_TYPE;
    }

    @Override
    String getContentTransferEncoding() {
        return RequestMultipart.ENCODING_8BIT;
    }

    @Override
    void writeTo(OutputStream os) throws IOException {
        // A null value writes an empty body but still flushes.
        if (mValue != null) {
            os.write(mValue.getBytes(CHARSET));
        }
        os.flush();
    }
}
