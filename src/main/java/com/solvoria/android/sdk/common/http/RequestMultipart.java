/*
 * Builds a multipart/form-data body from string and file parts. Each addContent call queues a
 * Content part for writeToOutput and also records it for the deprecated getEntity path: strings go
 * into the request parameters, files into mFiles. One boundary is fixed at construction and used
 * both in the Content-Type header and in every delimiter, so the two always agree. writeToOutput
 * emits each part as a delimiter line, header lines, a blank line, the raw part bytes and a CRLF,
 * then the closing delimiter.
 */
package com.solvoria.android.sdk.common.http;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;

public class RequestMultipart extends ApiRequest {

    static final char DQ = '"';

    static final String CRLF = "\r\n";

    static final String DASHES = "--";
    
    static final String CONTENT_DISPOSITION = "Content-Disposition";
    
    static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    
    static final String CONTENT_TYPE = "Content-Type";

    static final String ENCODING_8BIT = "8bit";

    static final String ENCODING_BINARY = "binary";
    
    /**
     * 64 characters, each allowed in a boundary without quoting.
     */
    private static final char[] MULTIPART_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Deprecated
    private static final String DEFALUT_FILE_CONTENT_TYPE = "application/octet-stream";
    
    /**
     * Parts in the order added; writeToOutput writes them in this order.
     */
    private final List<Content> mContents = new ArrayList<Content>();

    private final String mBoundary;

    @Deprecated
    private String mFileContentType;

    /**
     * Keyed by part name, so a second file under the same name replaces the first for getEntity,
     * while mContents keeps both.
     */
    @Deprecated
    private final Map<String, File> mFiles = new HashMap<String, File>();

    public RequestMultipart(Builder builder) {
        super(builder);
        mBoundary = generateBoundary();
    }

    public RequestMultipart(Builder builder, String boundary) {
        super(builder);
        // A null or empty boundary falls back to a random one.
        if(TextUtils.isEmpty(boundary)) {
            mBoundary = generateBoundary();
        } else {
            mBoundary = boundary;
        }

    }

    @Override
    public String getContentType() {
        return generateContentType(mBoundary);
    }

    @Override
    public String getRequestUrl() {
        return getUrl();
    }

    @Override
    public void writeToOutput(OutputStream os) throws HttpRequestException {
        final String charset = getCharset();
        final PrintWriter writer;
        try {
            // autoFlush on PrintWriter applies only to println, printf and format, so each append
            // below is followed by an explicit flush.
            writer = new PrintWriter(new OutputStreamWriter(os, charset), true);
        } catch (UnsupportedEncodingException e) {
            throw new HttpRequestException(e);
        }
        try {
            for(Content content : mContents) {
                // Header text goes through the writer but part bytes go straight to os, so every
                // flush is needed to keep the writer's text ahead of the part data.
                writer.append(DASHES).append(mBoundary).append(CRLF).flush();
                writeHeaderField(writer, CONTENT_DISPOSITION,
                        content.getContentDisposition());
                writeHeaderField(writer, CONTENT_TYPE,
                        content.getContentType());
                writeHeaderField(writer, CONTENT_TRANSFER_ENCODING,
                        content.getContentTransferEncoding());
                writer.append(CRLF).flush();
                // PrintWriter does not throw IOException, so the catch below only sees failures
                // from this call.
                content.writeTo(os);
                writer.append(CRLF).flush();
            }
            // Two dashes after the boundary mark the end of the body.
            writer.append(DASHES).append(mBoundary).append(DASHES).append(CRLF).flush();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        } finally {
            // Closing the writer also closes os.
            writer.close();
        }
    }

    public RequestMultipart addContent(String name, String contentString, String contentType) {
        mContents.add(new ContentString(name, contentString, contentType));
        // Also stored in the request parameters for getEntity; a repeated name keeps both parts in
        // mContents but only the last value there.
        getParameters().put(name, contentString);
        return this;
    }

    public RequestMultipart addContent(String name, String contentString) {
        mContents.add(new ContentString(name, contentString));
        getParameters().put(name, contentString);
        return this;
    }

    public RequestMultipart addContent(String name, File file, String contentType) {
        mContents.add(new ContentFile(name, file, contentType));
        // parameter leaves mFiles untouched for an empty name or a null file, yet the part is
        // still queued in mContents.
        parameter(name, file);
        return this;
    }

    public RequestMultipart addContent(String name, File file) {
        mContents.add(new ContentFile(name, file));
        parameter(name, file);
        return this;
    }

    static String getContentDispositionValue(String name, String filename) {
        //Content-Disposition: form-data; name="uploadfile"; filename="test.png"
        StringBuffer sb = new StringBuffer();
        // The name is quoted as given: name "icon" with filename "a.png" gives form-data;
        // name="icon"; filename="a.png", and a null or empty filename drops the filename
        // attribute.
        sb.append("form-data; name=").append(DQ).append(name).append(DQ);
        
        if(!TextUtils.isEmpty(filename)) {
            sb.append("; filename=").append(DQ).append(filename).append(DQ);
        }
        return sb.toString();
    }


    protected void writeHeaderField(PrintWriter writer, String headerLabel, String headerValue){
        writer.append(headerLabel).append(": ").append(headerValue).append(CRLF).flush();
    }

    protected static String generateContentType(String boundary) {
        final StringBuffer sb = new StringBuffer(72);
        return sb.append("multipart/form-data; boundary=").append(boundary).toString();
    }

    protected static String generateBoundary() {
        final StringBuffer sb = new StringBuffer(42);
        final Random random = new Random();
        // nextInt(11) is 0 to 10, so a boundary has 30 to 40 characters, within the buffer's
        // initial 42.
        final int loopCount = random.nextInt(11) + 30;
        for(int i=0;i<loopCount;i++) {
            sb.append(MULTIPART_CHARS[random.nextInt(MULTIPART_CHARS.length)]);
        }
        return sb.toString();
    }

    @Deprecated
    public RequestMultipart setFileContentType(String contentType){
        mFileContentType = contentType;
        return this;
    }

    /**
     * Set the file part parameter.
     */
    @Deprecated
    public RequestMultipart parameter(String paramName, File file) {
        if (paramName != null && !"".equals(paramName) && file != null) {
            mFiles.put(paramName, file);
        }
        return this;
    }

    @Override
    @Deprecated
    public HttpEntity getEntity() throws HttpRequestException {
        final MultipartEntity multipartEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE, mBoundary, Charset.forName(HTTP.UTF_8));
        final Map<String, String> parameters = getParameters();
        if(parameters != null && !parameters.isEmpty()) {
            for(Map.Entry<String, String> parameter : parameters.entrySet()) {
                try {
                    multipartEntity.addPart(parameter.getKey(),
                            new StringBody(parameter.getValue(), "text/plain",
                                    Charset.forName(HTTP.UTF_8)));
                } catch (UnsupportedEncodingException e) {
                    throw new HttpRequestException(e);
                }
            }
        }

        if(mFiles != null && !mFiles.isEmpty()) {
            for(Map.Entry<String, File> entry : mFiles.entrySet()) {
                final File file = entry.getValue();
                // Files missing on disk are skipped without error, and every file gets the one
                // type from getFileContentType, not the type passed to addContent.
                if(file != null && file.exists() && entry.getValue() != null) {
                    multipartEntity.addPart(entry.getKey(),
                            new FileBody(file, getFileContentType(), HTTP.UTF_8));
                }
            }
        }
        return multipartEntity;
    }

    @Deprecated
    protected String getFileContentType() {
        // application/octet-stream when setFileContentType was never called or was given an empty
        // string.
        return !TextUtils.isEmpty(mFileContentType) ? mFileContentType : DEFALUT_FILE_CONTENT_TYPE ;
    }

}
