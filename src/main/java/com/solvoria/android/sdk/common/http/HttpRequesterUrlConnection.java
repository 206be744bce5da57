/*
 * Sends one ApiRequest over HttpURLConnection and turns the reply into a Response or an
 * HttpRequestException. execute opens and configures a connection from the request's URL, settings
 * and headers. executeConnection then writes the body for POST and PUT and reads the status. From
 * there it follows a 3xx by reopening the Location target with the same method, builds a Response
 * from a 2xx body, or throws with the error body attached. The redirect count lives in the
 * instance, and the static block installs process-wide cookie and authentication handlers when the
 * class is first loaded.
 */
package com.solvoria.android.sdk.common.http;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.solvoria.android.sdk.common.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

class HttpRequesterUrlConnection implements HttpRequester {

    private static final String TAG = HttpRequesterUrlConnection.class.getSimpleName();
    
    /**
     * Every log call below is guarded by this flag, so debug logging is fixed by HttpConfig when
     * the class is initialised.
     */
    private static final boolean DEBUG = HttpConfig.IS_DEBUG;

    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * executeConnection throws once mRedirectCount exceeds this, so the reply reached after the
     * 21st followed redirect is rejected.
     */
    private static final int MAX_REDIRECT = 20;

    /**
     * One instance is shared by every requester and installed as the default Authenticator, so
     * credentials set through setBasicAuthorize apply to any connection that asks for them.
     */
    private static final BasicAuthenticator AUTHENTICATOR = new BasicAuthenticator();

    private final ApiRequest mApiRequest;
    
    /**
     * Counts hops taken by redirect; it is only ever incremented, so it spans all execute calls
     * made on this instance.
     */
    private int mRedirectCount;

    /**
     *
     * Cookieの共有、Basic認証に対応
     */
    static {
        // Both handlers become process-wide defaults, so they also affect HttpURLConnection use
        // outside this class.
        CookieHandler.setDefault(new WebkitCookieManagerProxy());
        Authenticator.setDefault(AUTHENTICATOR);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // A system property, so on API levels below FROYO connection reuse is off for every
            // HttpURLConnection in the process.
            System.setProperty("http.keepAlive", "false");
        }
    }

    HttpRequesterUrlConnection(ApiRequest apiRequest) {
        mApiRequest = apiRequest;
    }

    @Override
    public Response execute(HttpMethod httpMethod) throws HttpRequestException {
        final String url = mApiRequest.getRequestUrl();
        if(DEBUG)Log.d(TAG, "execute : " + httpMethod + " " + url);
        final HttpURLConnection connection;
        try {
            // A malformed URL or a failure while opening is wrapped here; nothing has been sent
            // yet at this point.
            connection = openConnection(url, httpMethod.toString());
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        // Manual redirect following is on only when the request's setting does not stop redirects,
        // matching setInstanceFollowRedirects in openConnection.
        return executeConnection(connection, !mApiRequest.getApiSetting().isStopRedirect);
    }

    @Override
    public void cancel() {

    }

    /**
     * Changes the credentials on the single shared authenticator, so the new values apply to all
     * instances.
     */
    public static void setBasicAuthorize(String userName, String password, String realm) {
        AUTHENTICATOR.setAuthorize(userName, password, realm);
    }
    
    private int getReadTimeout() {
        int socketTimeout = mApiRequest.getApiSetting().readTimeout;
        // A zero or negative setting means unset and falls back to HttpConfig.SOCKET_TIMEOUT; a
        // readTimeout of 0 uses the config value, while 15000 is used as given.
        if(socketTimeout <= 0) {
            socketTimeout = HttpConfig.SOCKET_TIMEOUT;
        }
        return socketTimeout;
    }
    
    private int getConnectTimeout() {
        int connectTimeout = mApiRequest.getApiSetting().connectTimeout;
        // Same rule as getReadTimeout, with HttpConfig.CONNECTION_TIMEOUT as the fallback.
        if(connectTimeout <= 0) {
            connectTimeout = HttpConfig.CONNECTION_TIMEOUT;
        }
        return connectTimeout;
    }
    
    /**
     * Closing the buffered stream in finally flushes the last bytes written by writeToOutput; an
     * error from that close is ignored.
     */
    private void doOutput(HttpURLConnection connection) throws HttpRequestException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(connection.getOutputStream());
            mApiRequest.writeToOutput(out);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private HttpURLConnection openConnection(String url, String httpMethod) throws IOException {
        final URL u = new URL(url);
        final HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        connection.setRequestMethod(httpMethod);
        // Only POST and PUT get doOutput, and executeConnection writes a body only when it is set,
        // so other methods send no body.
        if("POST".equals(httpMethod) || "PUT".equals(httpMethod)) {
            connection.setDoOutput(true);
        }
        // With redirects allowed, HttpURLConnection follows same-protocol redirects itself; a 3xx
        // that still arrives, such as a switch between http and https, is followed by redirect.
        connection.setInstanceFollowRedirects(!mApiRequest.getApiSetting().isStopRedirect);
        connection.setReadTimeout(getReadTimeout());
        connection.setConnectTimeout(getConnectTimeout());
        // Set before the custom headers, which are added rather than set, so a Content-Type in
        // getRequestHeaders becomes a second value instead of replacing this one.
        connection.setRequestProperty("Content-Type", mApiRequest.getContentType());
        //set http headers
        final Map<String, String> headers = mApiRequest.getRequestHeaders();
        if(headers != null && !headers.isEmpty()) {
        	for(Map.Entry<String, String> entry : headers.entrySet()){
        		final String value = entry.getValue();
        		// Entries with a null value are skipped; keys are passed as given.
        		if(value != null){
        			connection.addRequestProperty(entry.getKey(), value);
        		}
        	}
        }
        return connection;
    }

    private Response executeConnection(HttpURLConnection connection, boolean isReconnection)
            throws HttpRequestException {
        if(DEBUG) {
            logRequestProperties(connection);
        }
        // The body has to be written before connect and getResponseCode, since the output stream
        // cannot be opened once the response has been read.
        if(connection.getDoOutput()) {
            doOutput(connection);
        }
        final int responseCode;
        try {
            connection.connect();
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        
        if(DEBUG){
        	logHeaderFields(connection);
        }
        
        // The check comes after the reply is read, so the connection past the limit is still made
        // before the exception.
        if(mRedirectCount > MAX_REDIRECT){
        	throw new HttpRequestException("too much redirect!");
        }

        final Response response;
        // A 3xx with following turned off falls to the else branch and is thrown as a non-2xx
        // error.
        if(isReconnection && isRedirect(responseCode)) {
        	//try reconnect
        	mRedirectCount++;
            response = redirect(connection);
        } else {
            // Parsed once and used both for the charset of an error body and for the success
            // Response.
            final Response.ContentType contentType = Response.ContentType.create(connection.getContentType());
            if(!isOk(responseCode)) {
                throw createHttpRequestException(responseCode, contentType, connection);
            }

            InputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(connection.getInputStream());
                response = createResponse(responseCode, contentType,
                        connection.getHeaderFields(), inputStream);
            } catch (IOException e) {
                // Error happens in server side on the condition when status code is in 2xx .
                throw createHttpRequestException(responseCode, contentType, connection);
            } finally {
                // The stream is closed whether or not building the Response succeeded.
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // No majar problem!
                    }
                }
            }
        }
        return response;
    }

    private Response redirect(HttpURLConnection connection) throws HttpRequestException {
        // Location and method are read before disconnect releases the connection.
        final String location = connection.getHeaderField("Location");
        final String httpMethod = connection.getRequestMethod();
        connection.disconnect();
        if(DEBUG) {
            Log.d(TAG, "redirect : " + httpMethod + " " + location);
        }
        final HttpURLConnection reconnection;
        try {
            // The same method is reused, so a POST stays a POST and executeConnection writes its
            // body again; a null or relative Location fails in new URL and surfaces as
            // HttpRequestException.
            reconnection = openConnection(location, httpMethod);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        // Recursive, so each hop adds a stack frame, bounded by the MAX_REDIRECT check.
        return executeConnection(reconnection, true);
    }

    private static Response createResponse(int statusCode, Response.ContentType contentType,
            Map<String, List<String>> headerFields, InputStream inputStream) throws IOException {

        final String mimeType = contentType.getMimeType();
        final Response response = new Response(statusCode, contentType, headerFields);
        // The bitmap is decoded from the same stream first, so the string body read next holds
        // only the bytes the decoder left unread.
        if(mimeType != null && mimeType.startsWith("image")) {
            response.setBitmapBody(BitmapFactory.decodeStream(inputStream));
        }
        return response.setStringBody(readInputstream(inputStream, getCharset(contentType)));
    }

    private static HttpRequestException createHttpRequestException(int statusCode,
            Response.ContentType contentType, HttpURLConnection connection) {
        HttpRequestException httpRequestException = null;
        InputStream errorStream = null;
        try {
            // getErrorStream returns null when there is no error data, and readInputstream then
            // gives a null body with only the status set.
            errorStream = connection.getErrorStream();
            httpRequestException = new HttpRequestException()
                    .addStatusCode(statusCode)
                    .addBody(readInputstream(errorStream, getCharset(contentType)));
        } catch (IOException e) {
            // If reading the error body fails, the exception still carries the status but no body.
            httpRequestException = new HttpRequestException(e)
                    .addStatusCode(statusCode);
        } finally {
            if(errorStream != null) {
                try {
                    errorStream.close();
                } catch (IOException e) {

                }
            }
        }
        return httpRequestException;
    }
    
    /**
     * A null stream gives null, an empty one "". The text is returned as sent, line breaks included.
     */
    private static String readInputstream(InputStream inputStream, String charset)
            throws IOException {
        String s = null;
        if(inputStream != null) {
            s = StreamUtils.readToString(inputStream, charset);
        }
        return s;
    }

    private static boolean isOk(int statusCode) {
        // Integer division keeps the hundreds digit: 204 / 100 is 2, so 200 to 299 pass and 304
        // does not.
        return statusCode / 100 == 2;
    }

    private static boolean isRedirect(int statusCode) {
        // 301 / 100 is 3, so every code from 300 to 399 counts, 304 included.
        return statusCode / 100 == 3;
    }

    /**
     * A missing type or an empty charset both fall back to UTF-8.
     */
    private static String getCharset(Response.ContentType contentType) {
        String charset;
        if (contentType == null) {
            charset = DEFAULT_CHARSET;
        } else {
            charset = contentType.getCharset();
            if (TextUtils.isEmpty(charset)) {
                charset = DEFAULT_CHARSET;
            }
        }
        return charset;
    }

    private static void logHeaderFields(HttpURLConnection connection) {
        if(DEBUG) {
            Log.d(TAG, "--- response headers ---");
            logStringMap(connection.getHeaderFields());
        }
    }

    private static void logRequestProperties(HttpURLConnection connection) {
        if(DEBUG) {
            Log.d(TAG, "--- request properties ---");
            logStringMap(connection.getRequestProperties());
        }
    }

    private static void logStringMap(Map<String, List<String>> map) {
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            for(String value : entry.getValue()) {
                final StringBuilder builder = new StringBuilder();
                // HttpURLConnection reports the status line under a null key, so that entry is
                // logged without a label.
                if(entry.getKey() != null) {
                    builder.append(entry.getKey()).append(": ");
                }
                builder.append(value);
                Log.d(TAG, builder.toString());
            }
        }
    }

    /**
     * Buffers written bytes and logs each completed line at verbose level under the given tag.
     */
    public static class LogStream extends OutputStream {

        private ByteArrayOutputStream bos = new ByteArrayOutputStream();
        private String name;

        public LogStream(String name) {
            this.name = name;
        }

        @Override
        public void write(int b) throws IOException {
            // A newline ends the line: the buffered bytes are decoded as UTF-8, logged without the
            // newline, and the buffer replaced; bytes after the last newline stay buffered.
            if (b == '\n'){
                byte[] data = bos.toByteArray();
                String s = new String(data, "UTF-8");
                Log.v(name, s);
                bos = new ByteArrayOutputStream();
            } else {
                bos.write(b);
            }
        }
    }

}
