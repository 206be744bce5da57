/*
 * Holds an HTTP response: the status code, parsed Content-Type and header map are fixed when it is
 * built, and the string or bitmap body is attached afterwards through chainable package-private
 * setters. ContentType splits a header value into mime type and charset.
 */
package com.solvoria.android.sdk.common.http;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

/**
 * HTTPレスポンス。
 */
public class Response {

    private final int mStatusCode;

    private final ContentType mContentType;

    private final Map<String, List<String>> mHeaderFields;

    private String mStringBody;

    private Bitmap mBitmapBody;

    Response(int statusCode, ContentType contentType, Map<String, List<String>> headerFields) {
        mStatusCode = statusCode;
        mContentType = contentType;
        mHeaderFields = headerFields;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Null until setStringBody has been called.
     */
    public String getStringBody() {
        return mStringBody;
    }

    Response setStringBody(String stringBody) {
        mStringBody = stringBody;
        return this;
    }

    Response setBitmapBody(Bitmap bitmapBody) {
        mBitmapBody = bitmapBody;
        return this;
    }

    /**
     * Content-Typeヘッダの値 (例 "text/html; charset=UTF-8")。
     */
    public static class ContentType {

        private static final String CHARSET = "charset=";

        private final String mMimeType;

        private final String mCharset;

        private ContentType(String mimeType, String charset) {
            mMimeType = mimeType;
            mCharset = charset;
        }

        /**
         * A null value gives a ContentType whose mime type and charset are both null.
         */
        static ContentType create(String value) {
            if (value == null) {
                return new ContentType(null, null);
            }
            // E.g. text/html; charset="UTF-8" splits into text/html and charset="UTF-8", giving
            // mime type text/html and charset UTF-8 once the quotes are removed.
            final String[] parts = value.split(";");
            final String mimeType = parts[0].trim();
            String charset = null;
            for (int i = 1; i < parts.length; i++) {
                final String part = parts[i].trim();
                // The charset= prefix matches in any letter case, and a later charset part
                // overrides an earlier one.
                if (part.regionMatches(true, 0, CHARSET, 0, CHARSET.length())) {
                    charset = part.substring(CHARSET.length()).trim().replace("\"", "");
                }
            }
            // An empty first part, as in ; charset=UTF-8, gives a null mime type.
            return new ContentType(mimeType.length() > 0 ? mimeType : null, charset);
        }

        String getMimeType() {
            return mMimeType;
        }

        String getCharset() {
            return mCharset;
        }
    }
}
