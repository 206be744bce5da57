/*
 * Exception for a failed HTTP call, optionally stamped after construction with the status code and
 * error body through chainable package-private setters.
 */
package com.solvoria.android.sdk.common.http;

/**
 * 通信エラー。HTTPステータスを受け取った場合はステータスコードとエラー本文を保持します。
 */
public class HttpRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    private int mStatusCode = -1;

    private String mBody;

    public HttpRequestException() {
        super();
    }

    public HttpRequestException(String message) {
        super(message);
    }

    public HttpRequestException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns this so a throw can build the exception in one expression.
     */
    HttpRequestException addStatusCode(int statusCode) {
        mStatusCode = statusCode;
        return this;
    }

    HttpRequestException addBody(String body) {
        mBody = body;
        return this;
    }

    /**
     * @return HTTPステータスコード。ステータスを受け取っていない場合は -1
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * @return エラーレスポンスの本文。無い場合は null
     */
    public String getBody() {
        return mBody;
    }

    @Override
    public String getMessage() {
        final String message = super.getMessage();
        // Only a missing message is replaced, e.g. status 404 with no message gives http status
        // code : 404; the cause-only constructor already takes the cause's text as its message.
        if (message == null && mStatusCode != -1) {
            return "http status code : " + mStatusCode;
        }
        return message;
    }
}
