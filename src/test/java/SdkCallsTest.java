/*
 * Robolectric tests that call SDK objects directly with listeners and count backend requests by
 * reading the test server's log lines. setUp wraps System.out so every byte printed is also
 * appended to the static log, then registers a new device, inits and logs in; tearDown restores
 * stdout. The log grows across tests, so tests compare requests() counts taken before and after a
 * call rather than absolute numbers. result() turns a listener callback into a future that waits
 * at most 8 s.
 */
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.GCCore;
import com.lorvanor.sdk.GCError;
import com.lorvanor.sdk.auth.ChineseKt;
import com.lorvanor.sdk.auth.ChineseNumber;
import com.lorvanor.sdk.auth.GCAuth;
import com.lorvanor.sdk.auth.GCAuthEmail;
import com.lorvanor.sdk.auth.GCEditPwdListener;
import com.lorvanor.sdk.auth.GCOnlineTimer;
import com.lorvanor.sdk.auth.GCOnlineTimerListener;
import com.lorvanor.sdk.auth.GCUploadListener;
import com.lorvanor.sdk.auth.Token;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * SDK calls with no bridge, called as a host app would, and the token refresh rules the
 * jobs rest on. The backend stand-in's log ("[backend] METHOD PATH -> STATUS" on stdout) shows
 * which requests were sent. In the default package because UnityHost is.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
    static final String REFRESH = "POST /v1/auth/token/refresh -> 200";
    /**
     * StringBuffer's synchronized appends let the server's threads print while a test reads the
     * log.
     */
    static final StringBuffer log = new StringBuffer();
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        stdout = System.out;
        PrintStream out = stdout;
        System.setOut(new PrintStream(new OutputStream() {
            // Each byte is also written to the original stream, so output still shows up;
            // appending it as a char matches the ASCII request lines being counted.
            @Override public void write(int b) { out.write(b); log.append((char) b); }
        }, true));
        UnityHost.run("device " + SignInTest.unique("d"));
        UnityHost.launch(null);
        UnityHost.run("GC_InitSDK {server}");
        UnityPlayer.messages.clear();
        SignInTest.login();
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    /** How many times the server has logged that request. */
    static int requests(String line) {
        // split with limit -1 keeps trailing empty parts, so n occurrences always give n + 1
        // parts, e.g. "a X b X" split on X gives 3 parts and a count of 2. Pattern.quote makes the
        // line's characters literal.
        return log.toString().split(Pattern.quote(line), -1).length - 1;
    }

    /** Starts an SDK call and waits for what it hands its listener. */
    static Object result(Consumer<CompletableFuture<Object>> call) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        call.accept(answer);
        // get throws TimeoutException after 8 s, so a listener that is never called fails the test
        // instead of hanging it.
        return answer.get(8, TimeUnit.SECONDS);
    }

    static Object refresh(boolean force) throws Exception {
        return result(f -> {
            // The success and failure lambdas complete the same future, so callers cast the result
            // to Token or Errors; each lambda returns Unit.INSTANCE because Kotlin function types
            // require a return value.
            if (force) GCAuth.INSTANCE.forceRefreshToken(t -> { f.complete(t); return Unit.INSTANCE; }, e -> { f.complete(e); return Unit.INSTANCE; });
            else GCAuth.INSTANCE.refreshToken(t -> { f.complete(t); return Unit.INSTANCE; }, e -> { f.complete(e); return Unit.INSTANCE; });
        });
    }

    /** A server of the test's own that answers GET path with body, counting the requests; other paths get 404. */
    static HttpServer answering(String path, String body, AtomicInteger requests) throws IOException {
        // Port 0 lets the system choose a free port, which callers read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The byte length is sent as the content length, so non-ASCII bodies are still framed
            // correctly.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Builds an unsigned token whose payload carries the given exp in epoch seconds; the header
     * and payload are base64url without padding, and the third part is a literal x.
     */
    static String jwt(long exp) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":\"x\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8)) + ".x";
    }

    @Test
    public void editPwdChangesPassword() throws Exception {
        String email = SignInTest.unique("p") + "@example.com";
        SignInTest.signUp(email);
        SignInTest.sendCode(email);
        // The code passed is the one the test server recorded for this email. The login with the
        // new password then shows the change was stored.
        assertEquals("ok", result(f -> GCAuthEmail.INSTANCE.editPwd(email, UnityHost.server.mailedCode(email), "changed9", new GCEditPwdListener() {
            @Override public void success() { f.complete("ok"); }
            @Override public void failed(Errors err) { f.complete(err); }
        })));
        SignInTest.assertLogin("Email", SignInTest.ask(SignInTest.OK, "GC_EmailLogin " + email + " changed9"));
    }

    @Test
    public void forceRefreshTokenAsksServerDespiteFreshToken() throws Exception {
        // A fresh token would not trigger a refresh, so exactly one more refresh request shows the
        // forced call skips the validity check.
        int before = requests(REFRESH);
        Object token = refresh(true);
        assertEquals("Bearer", ((Token) token).getTokenType());
        assertEquals(before + 1, requests(REFRESH));
    }

    @Test
    public void uploadIDNumber() throws Exception {
        assertEquals("ok", result(f -> ChineseKt.uploadIDNumber(GCAuth.INSTANCE, new ChineseNumber("11010519491231002X", "Li Lei"), new GCUploadListener() {
            @Override public void success() { f.complete("ok"); }
            @Override public void failed(Errors err) { f.complete(err); }
        })));
    }

    /**
     * time_left of a new user's day (2 h at the stand-in), then an online report at the first tick.
     * GCOnlineTimer's first use in the foreground adds the timer at once (the process is resumed);
     * with no session that add fails at once and goes to the listener, so only the test's own add()
     * after login runs.
     */
    @Test
    public void onlineTimerFetchesTimeLeftThenReportsOnline() throws Exception {
        // Logging out, removing the timer and logging in again makes the test's own add() the only
        // one that runs with a session.
        SignInTest.ask("GoCross_LogoutCallBack", "GC_Logout");
        GCOnlineTimer.INSTANCE.remove();
        SignInTest.login();
        int timeLeft = requests("GET /v1/auth/user/time_left -> 200"), online = requests("POST /v1/auth/online -> 200");
        try {
            // The listener's first update completes the future with the seconds left, which must
            // equal the two-hour day minus 55.
            assertEquals(7200L - 55, result(f -> {
                GCOnlineTimer.INSTANCE.setListener(new GCOnlineTimerListener() {
                    @Override public void update(long left) { f.complete(left); }
                    @Override public void failed(Errors err) { f.complete(err); }
                });
                GCOnlineTimer.INSTANCE.add();
            }));
            // Polls for up to about 8 s until an online report appears beyond the count taken
            // before add().
            for (int i = 0; i < 400 && requests("POST /v1/auth/online -> 200") == online; i++) Thread.sleep(20);
            assertTrue(requests("GET /v1/auth/user/time_left -> 200") > timeLeft);
            assertTrue(requests("POST /v1/auth/online -> 200") > online);
        } finally {
            GCOnlineTimer.INSTANCE.remove();
        }
    }

    /** A time_left answer that comes once the app is in the background starts no online reports; the next resume does. */
    @Test
    public void onlineTimerAnsweredInBackgroundStaysStopped() throws Exception {
        // The process lifecycle is driven by hand: ON_PAUSE puts the process in the background
        // before add(), so the time_left answer arrives while paused.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        List<Long> updates = new CopyOnWriteArrayList<>();
        process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        try {
            GCOnlineTimer.INSTANCE.setListener(new GCOnlineTimerListener() {
                @Override public void update(long left) { updates.add(left); }
                @Override public void failed(Errors err) { updates.add(-1L); }
            });
            int asked = requests("GET /v1/auth/user/time_left -> 200");
            GCOnlineTimer.INSTANCE.add();
            // Once the request is seen, the extra 500 ms gives its answer time to reach the timer
            // before the test checks that no update was delivered.
            for (int i = 0; i < 400 && requests("GET /v1/auth/user/time_left -> 200") == asked; i++) Thread.sleep(20);
            Thread.sleep(500);
            assertEquals(List.of(), updates);
        } finally {
            // Resuming in finally leaves the process resumed for later tests even when the
            // assertion fails.
            process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }
        // The resume alone must then produce a single update with the same time left as in the
        // foreground test.
        for (int i = 0; i < 400 && updates.isEmpty(); i++) Thread.sleep(20);
        GCOnlineTimer.INSTANCE.remove();
        assertEquals(List.of(7200L - 55), updates);
    }

    /** With no time left, the timer asks the server again a period later, not at once after every answer. */
    @Test
    public void onlineTimerWithNoTimeLeftWaitsBeforeAskingAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // This server always answers zero time left and counts requests; the SDK is pointed at it
        // and any earlier timer is removed first.
        HttpServer spent = answering("/v1/auth/user/time_left", "{\"timeLeft\":0}", asked);
        GCOnlineTimer.INSTANCE.remove();
        GCCore.INSTANCE.setApiBaseURL("http://127.0.0.1:" + spent.getAddress().getPort());
        try {
            GCOnlineTimer.INSTANCE.add();
            // In one second only the first request may arrive, showing that the next ask waits at
            // least that long.
            Thread.sleep(1000);
            assertEquals(1, asked.get());
        } finally {
            GCOnlineTimer.INSTANCE.remove();
            GCCore.INSTANCE.setApiBaseURL(UnityHost.server.url());
            spent.stop(0);
        }
    }

    @Test
    public void refreshWithoutStoredTokenSendsNothing() throws Exception {
        // After logout no token is stored, so both refresh forms fail with TokenIsNull and the
        // refresh request count stays unchanged.
        assertEquals("1", SignInTest.ask("GoCross_LogoutCallBack", "GC_Logout"));
        int before = requests(REFRESH);
        assertEquals(GCError.TokenIsNull, ((Errors) refresh(false)).getError());
        assertEquals(GCError.TokenIsNull, ((Errors) refresh(true)).getError());
        // "0|" is the refresh callback's failure form, with an empty token part.
        assertEquals("0|", SignInTest.ask("GoCross_RefreshTokenCallBack", "GC_RefreshToken"));
        assertEquals(before, requests(REFRESH));
    }

    /** needRefresh: an access token valid for more than 30 s is reused, one about to expire is refreshed. */
    @Test
    public void freshAccessTokenReusedExpiringOneRefreshed() throws Exception {
        int before = requests(REFRESH);
        Token fresh = (Token) refresh(false);
        assertEquals(before, requests(REFRESH));
        // The token handed back is the one GCAuth keeps, read through its internal getter, so no
        // request was needed.
        assertEquals(fresh, GCAuth.INSTANCE.getVerifyToken$unity_android_plugin());
        // An expiry 10 s away is inside the 30 s window, so the next plain refresh must contact
        // the server and return a different token.
        Token expiring = new Token(jwt(System.currentTimeMillis() / 1000 + 10), "Bearer", 10);
        GCAuth.INSTANCE.setVerifyToken$unity_android_plugin(expiring);
        Token renewed = (Token) refresh(false);
        assertEquals(before + 1, requests(REFRESH));
        assertNotEquals(expiring, renewed);
    }
}
