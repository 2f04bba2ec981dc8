/*
 * Starts a loopback HTTP server whose handler answers each request with the status and body
 * written in its path, points the SDK's global API base URL at it, and checks how Http.getAPIAsync
 * sorts every answer into its success or error callback. setUp saves the shared base URL before
 * any test changes it, and tearDown restores it and stops the server. The get helper turns the two
 * callbacks into one comparable string.
 */
package com.lorvanor.sdk;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;

/** Http and HttpOnRequestCallback against a tiny local server whose answer is named by the path: /STATUS/BODY. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        base = GCCore.INSTANCE.getApiBaseURL();
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort(); backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // A limit of 3 keeps any slashes inside the body, so "/400/{...}" splits into "",
            // "400" and the JSON text, and "/404/" leaves parts[2] empty.
            String[] parts = ex.getRequestURI().getPath().split("/", 3);
            byte[] body = parts[2].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, whereas 0 would announce a
            // chunked body of unknown length.
            ex.sendResponseHeaders(Integer.parseInt(parts[1]), body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        GCCore.INSTANCE.setApiBaseURL(base);
    }

    /** The body on success, else the error as "error|message|code". */
    private static String get(String path) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        Http.INSTANCE.getAPIAsync(path, null, body -> { answer.complete(body); return Unit.INSTANCE; },
                err -> { answer.complete(err.getError() + "|" + err.getMessage() + "|" + err.getCode()); return Unit.INSTANCE; });
        // The timeout turns a callback that never fires into a TimeoutException instead of a hung
        // test.
        return answer.get(8, TimeUnit.SECONDS);
    }

    @Test
    public void statusCodesReachListenerAsMapped() throws Exception {
        GCCore.INSTANCE.setApiBaseURL("http://127.0.0.1:" + server.getAddress().getPort());
        assertEquals("{\"a\":1}", get("/200/{\"a\":1}"));
        // A 404 with an empty body gets a fixed message and code 1025, while a 400 with a JSON
        // body takes its message and code from that JSON.
        assertEquals("HttpFailure|404 Error|1025", get("/404/"));
        assertEquals("ServerNoResponse|server is down|0", get("/500/oops"));
        assertEquals("HttpFailure|no such role|4012", get("/400/{\"message\":\"no such role\",\"code\":4012}"));
        assertEquals("HttpUnknownError|not json|0", get("/403/not json"));
    }

    @Test
    public void noBaseUrlFailsWithoutRequest() throws Exception {
        GCCore.INSTANCE.setApiBaseURL(null);
        // The error callback still runs, with an empty message, which leaves two separators side
        // by side.
        assertEquals("APIBaseURLIsNull||0", get("/200/x"));
    }
}
