/*
 * Serves a fixed plain-text reply from a local JDK HttpServer and fetches it through ApiRequest
 * and ApiExecutor. The check is that getStringBody returns the body with its CRLF and LF endings
 * unchanged, which fails if the body is read line by line and rejoined.
 */
package com.solvoria.android.sdk.common.http;

import static org.junit.Assert.assertEquals;

import com.github.brasaza.unityamebame.UnityHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;

/** The SDK's HTTP requester, which every API call of the SDK goes through. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.BrowserWebView.class)
public class HttpRequesterUrlConnectionTest {

    @Rule
    public final UnityHost host = new UnityHost();

    @Test
    public void textBodyKeepsItsLineBreaks() throws Exception {
        final byte[] text = "line one\r\nline two\n".getBytes("UTF-8");
        // Port 0 lets the OS choose a free port, which is read back through getAddress().getPort()
        // when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            // The length passed here is the exact byte count, so the client reads the whole body,
            // including the trailing newline.
            ex.sendResponseHeaders(200, text.length);
            ex.getResponseBody().write(text);
            ex.close();
        });
        server.start();
        try {
            Response response = ApiExecutor.get(ApiRequest.build("http://127.0.0.1:" + server.getAddress().getPort() + "/").create()).execute();
            assertEquals("line one\r\nline two\n", response.getStringBody());
        } finally {
            // Stopping the server in finally releases the port even when the assertion fails.
            server.stop(0);
        }
    }
}
