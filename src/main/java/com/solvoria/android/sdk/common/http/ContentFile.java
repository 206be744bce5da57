/*
 * Multipart part that streams a file as binary, naming it in Content-Disposition by the file's
 * name and defaulting its type to application/octet-stream.
 */
package com.solvoria.android.sdk.common.http;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ファイルのパート。ファイルの内容をそのまま書き出します。
 */
class ContentFile extends Content {

    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private final File mFile;

    private final String mContentType;

    ContentFile(String name, File file) {
        this(name, file, null);
    }

    ContentFile(String name, File file, String contentType) {
        super(name);
        mFile = file;
        mContentType = contentType;
    }

    @Override
    String getContentDisposition() {
        // A null file passes null as the filename.
        return RequestMultipart.getContentDispositionValue(getName(),
                mFile != null ? mFile.getName() : null);
    }

    @Override
    String getContentType() {
        // A null or empty content type falls back to the default.
        return !TextUtils.isEmpty(mContentType) ? mContentType : DEFAULT_CONTENT_TYPE;
    }

    @Override
    String getContentTransferEncoding() {
        return RequestMultipart.ENCODING_BINARY;
    }

    @Override
    void writeTo(OutputStream os) throws IOException {
        // Opening throws an IOException if the file cannot be read, before any byte is written.
        final InputStream in = new FileInputStream(mFile);
        try {
            // Copies in 4096-byte chunks, e.g. a 10000-byte file takes reads of 4096, 4096 and
            // 1808 bytes.
            final byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
        } finally {
            in.close();
        }
    }
}
