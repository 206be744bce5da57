/*
 * Abstract multipart/form-data part holding the field name; subclasses give the
 * Content-Disposition, Content-Type and transfer encoding values and write the body bytes.
 */
package com.solvoria.android.sdk.common.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * multipart/form-data の1パート。
 */
abstract class Content {

    private final String mName;

    Content(String name) {
        mName = name;
    }

    String getName() {
        return mName;
    }

    abstract String getContentDisposition();

    abstract String getContentType();

    abstract String getContentTransferEncoding();

    abstract void writeTo(OutputStream os) throws IOException;
}
