/*
 * Robolectric tests of the sign-in, binding, age check and session jobs, each run as UnityHost
 * script lines with the answers read from UnityPlayer.messages. setUp registers a random device
 * id, launches the host, inits against the test server and clears the messages, so each test has
 * its own device user. ask() notes the message count and waits for the next message to one
 * callback; login, binds, sendCode and signUp build on it, and SdkCallsTest reuses these helpers.
 * Login payloads must match the TOKEN pattern followed by the login way, e.g. Guest or Email.
 */
import android.content.Intent;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.GCError;
import com.lorvanor.sdk.auth.GCAuthEmail;
import com.lorvanor.sdk.auth.GCLoginListener;
import com.lorvanor.sdk.auth.Token;
import com.lorvanor.sdk.auth.google.GCAuthGoogle;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in, binding, age check and session jobs as Unity calls them: PlatformTool ->
 * AccountSdk -> AuthBridge -> GCAuth* -> backend stand-in; the Google and LINE apps answer through
 * the host. Each test runs on a new device, so GC_GuestLoginByDevice gives it a user of its own.
 * In the default package because UnityHost is.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String OK = "GoCross_LoginSuccessCallBack", FAIL = "GoCross_LoginFailedCallBack";
    static final String SENT = "GoCross_EmailSendVerificationCodeSuccessCallBack";
    static final String BOUND = "GoCross_AuthBindSuccessCallBack", UNBOUND = "GoCross_AuthUnBindSuccessCallBack";
    /**
     * These names are kept exactly as spelled, since the wait matches the callback method name
     * character for character.
     */
    static final String AGE = "GoCross_CheckNeedAgeVertificationResultCallBack";
    /** accessToken|tokenType|expiresIn| of a session's access token, before the login way. */
    static final String TOKEN = "eyJ[\\w-]+\\.[\\w-]+\\.[\\w-]+\\|Bearer\\|3600\\|";

    @Before
    public void setUp() throws Exception {
        UnityHost.run("device " + unique("d"));
        UnityHost.launch(null);
        UnityHost.run("GC_InitSDK {server}");
        UnityPlayer.messages.clear();
    }

    static String unique(String name) {
        // %08x pads the random int to 8 hex digits, and negative ints print as unsigned hex, so
        // unique("d") is always d followed by exactly 8 hex digits.
        return name + String.format("%08x", new Random().nextInt());
    }

    /** Runs one script line; returns the payload of the next message to Unity's method. */
    static String ask(String method, String line) throws Exception {
        int after = UnityPlayer.messages.size();
        UnityHost.run(line);
        return UnityHost.await(method, after);
    }

    /** A session for this test's device user. */
    static String login() throws Exception {
        return ask(OK, "GC_GuestLoginByDevice");
    }

    static String binds() throws Exception {
        return ask("GoCross_CheckAuthBindSuccessCallBack", "GC_CheckAuthBind");
    }

    static String sendCode(String email) throws Exception {
        return ask(SENT, "GC_EmailSendVerificationCode " + email);
    }

    static String signUp(String email) throws Exception {
        sendCode(email);
        return ask(OK, "GC_EmailSignUpLogin " + email + " secret12 {code:" + email + "} 0");
    }

    static void assertLogin(String way, String payload) {
        // String.matches must fit the whole payload, so nothing may follow the login way.
        assertTrue(payload, payload != null && payload.matches(TOKEN + way));
    }

    /** The user id (sub) in a login payload's access token. */
    static String user(String payload) {
        // Splitting on '.' or '|' puts the token's payload part at index 1. It is
        // base64url-decoded and the sub value is pulled out; if no sub is present, replaceAll
        // returns the claims text unchanged.
        String claims = new String(Base64.getUrlDecoder().decode(payload.split("[.|]")[1]), StandardCharsets.UTF_8);
        return claims.replaceAll(".*\"sub\":\"([^\"]*)\".*", "$1");
    }

    static Intent opened(String call) throws Exception {
        // Everything after the first space is passed as one argument, so a URL stays whole; with
        // no space the job gets no arguments. The activity the job started is then read from the
        // shadow.
        UnityHost.call(call.split(" ")[0], call.contains(" ") ? List.of(call.substring(call.indexOf(' ') + 1)) : List.of());
        return shadowOf(UnityHost.activity).getNextStartedActivity();
    }

    @Test
    public void guestLogin() throws Exception {
        assertLogin("Guest", ask(OK, "GC_GuestLogin"));
    }

    @Test
    public void guestLoginByDeviceKeepsTheDevicesUser() throws Exception {
        // Two logins on one device must give the same user, and the device is its only bind.
        String first = login(), second = login();
        assertLogin("Guest", second);
        assertEquals(user(first), user(second));
        assertEquals("device", binds());
    }

    @Test
    public void autoLoginResumesSession() throws Exception {
        String token = login().split("\\|")[0];
        // AutoLogin resumes the stored session, so the same access token comes back with AutoLogin
        // as the way.
        assertEquals(token + "|Bearer|3600|AutoLogin", ask(OK, "GC_AutoLogin"));
    }

    @Test
    public void refreshTokenGivesAccessToken() throws Exception {
        String token = login().split("\\|")[0];
        assertEquals("1|" + token, ask("GoCross_RefreshTokenCallBack", "GC_RefreshToken"));
    }

    @Test
    public void logoutEndsSession() throws Exception {
        login();
        assertEquals("1", ask("GoCross_LogoutCallBack", "GC_Logout"));
        // With no session, the failed payload is the way, code 0 and the TokenIsNull error text.
        assertEquals("AutoLogin|0|[GCError = TokenIsNull], [code = 0], [msg = ]", ask(FAIL, "GC_AutoLogin"));
    }

    @Test
    public void googleLoginAndCancel() throws Exception {
        // The login call only opens the flow; the next host line supplies the app's answer, and a
        // cancel arrives as code 25 with LoginCancel.
        UnityHost.run("GC_GoogleLogin");
        assertEquals("Google|25|LoginCancel", ask(FAIL, "google cancel"));
        UnityHost.run("GC_GoogleLogin");
        assertLogin("Google", ask(OK, "google ok " + unique("g")));
        assertEquals("google", binds());
    }

    @Test
    public void lineLoginAndCancel() throws Exception {
        UnityHost.run("GC_LineLogin");
        assertEquals("Line|25|LoginCancel", ask(FAIL, "line cancel"));
        UnityHost.run("GC_LineLogin");
        assertLogin("Line", ask(OK, "line ok " + unique("l")));
        assertEquals("line", binds());
    }

    @Test
    public void emailSendVerificationCode() throws Exception {
        String email = unique("c") + "@example.com";
        assertEquals(email, sendCode(email));
        // The test server records each code it sends, and the code must be six digits.
        assertTrue(UnityHost.server.mailedCode(email).matches("\\d{6}"));
    }

    @Test
    public void emailSignUpLogin() throws Exception {
        assertLogin("Email", signUp(unique("s") + "@example.com"));
        assertEquals("email", binds());
    }

    @Test
    public void emailSignUpWithWrongCodeFailsAtServer() throws Exception {
        String email = unique("w") + "@example.com";
        sendCode(email);
        // The wrong code passes the local checks and is rejected by the server with 1104, reported
        // as HttpFailure.
        assertEquals("Email|1104|[GCError = HttpFailure], [code = 1104], [msg = wrong or expired verification code]",
                ask(FAIL, "GC_EmailSignUpLogin " + email + " secret12 wrong 0"));
    }

    @Test
    public void emailLogin() throws Exception {
        String email = unique("e") + "@example.com";
        String signedUp = signUp(email);
        // Logging in as the device user in between shows that the email login switches to the
        // signed-up user instead of keeping the current session.
        login();
        String payload = ask(OK, "GC_EmailLogin " + email + " secret12");
        assertLogin("Email", payload);
        assertEquals(user(signedUp), user(payload));
    }

    /** Each check fails before any request; AuthBridge gives the password as its own confirmation, so 5004 and 5005 are the SDK's alone. */
    @Test
    public void emailInputChecksReachUnityWithTheirCodes() throws Exception {
        assertEquals("Email|5001|[GCError = EmailInvalid], [code = 5001], [msg = Email address cannot be empty]",
                ask(FAIL, "GC_EmailLogin not-an-email secret12"));
        // The quoted empty string makes the job receive an empty password.
        assertEquals("Email|5003|[GCError = PwdIsNull], [code = 5003], [msg = Password cannot be empty]",
                ask(FAIL, "GC_EmailLogin a@example.com \"\""));
        assertEquals("Email|5006|[GCError = PwdLenInvalid], [code = 5006], [msg = Password length is between 6 and 32 strings]",
                ask(FAIL, "GC_EmailLogin a@example.com 12345"));
        assertEquals("Email|5002|[GCError = CodeIsNull], [code = 5002], [msg = The verification code cannot be empty]",
                ask(FAIL, "GC_EmailSignUpLogin a@example.com secret12 \"\" 0"));
        assertEquals("|5001|[GCError = EmailInvalid], [code = 5001], [msg = Email address cannot be empty]",
                ask("GoCross_EmailSendVerificationCodeFailedCallBack", "GC_EmailSendVerificationCode \"\""));
        // The bind failure payload has its own layout: way, error name, message, then code.
        assertEquals("email|PwdLenInvalid|Password length is between 6 and 32 strings|5006",
                ask("GoCross_AuthBindFailedCallBack", "GC_BindAuthEmail a@example.com 12345 123456"));
        List<Long> codes = new ArrayList<>();
        GCLoginListener listener = new GCLoginListener() {
            @Override public void success(Token token, String extraData) { codes.add(0L); }
            @Override public void failed(Errors err) { codes.add(err.getCode()); }
            @Override public void cancel() { codes.add(-1L); }
        };
        // signUpEmail is called directly, since the bridge always passes the password as its own
        // confirmation: an empty confirmation gives 5004 and a differing one 5005. The list is
        // checked right after the calls, so both failures must reach the listener before
        // signUpEmail returns.
        GCAuthEmail.INSTANCE.signUpEmail("a@example.com", "123456", "secret12", "", listener);
        GCAuthEmail.INSTANCE.signUpEmail("a@example.com", "123456", "secret12", "secret21", listener);
        assertEquals(List.of(5004L, 5005L), codes);
    }

    @Test
    public void bindAndUnbindGoogle() throws Exception {
        login();
        UnityHost.run("GC_BindAuthGoogle");
        assertEquals("google", ask(BOUND, "google ok " + unique("g")));
        // A new bind is added after the device bind, joined with '|'; unbinding leaves only the
        // device.
        assertEquals("device|google", binds());
        assertEquals("google", ask(UNBOUND, "GC_UnBindAuthGoogle"));
        assertEquals("device", binds());
    }

    @Test
    public void bindAndUnbindLine() throws Exception {
        login();
        UnityHost.run("GC_BindAuthLine");
        assertEquals("line", ask(BOUND, "line ok " + unique("l")));
        assertEquals("device|line", binds());
        assertEquals("line", ask(UNBOUND, "GC_UnBindAuthLine"));
        assertEquals("device", binds());
    }

    @Test
    public void bindAndUnbindEmail() throws Exception {
        login();
        String email = unique("b") + "@example.com";
        sendCode(email);
        assertEquals("email", ask(BOUND, "GC_BindAuthEmail " + email + " secret12 {code:" + email + "}"));
        assertEquals("device|email", binds());
        assertEquals("email", ask(UNBOUND, "GC_UnBindAuthEmail"));
        assertEquals("device", binds());
    }

    @Test
    public void checkAuthBindNeedsSession() throws Exception {
        login();
        assertEquals("device", binds());
        ask("GoCross_LogoutCallBack", "GC_Logout");
        // Without a session, the check's failure payload is only the error name.
        assertEquals("TokenIsNull", ask("GoCross_CheckAuthBindFailedCallBack", "GC_CheckAuthBind"));
    }

    @Test
    public void checkNeedAgeVerification() throws Exception {
        login();
        assertEquals("1|", ask(AGE, "GC_CheckNeedAgeVerification"));
    }

    @Test
    public void updateAgeVerificationInfo() throws Exception {
        login();
        assertEquals("1|", ask("GoCross_UpdateAgeVertificationInfoResultCallBack", "GC_UpdateAgeVerificationInfo 2"));
        // After the update, the same check answers 0 instead of 1.
        assertEquals("0|", ask(AGE, "GC_CheckNeedAgeVerification"));
    }

    @Test
    public void showWebViewOpensUrl() throws Exception {
        Intent intent = opened("GC_ShowWebView https://example.com/notice");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/notice", intent.getDataString());
    }

    @Test
    public void openNaverHomeOpensConfiguredLounge() throws Exception {
        Intent intent = opened("GC_OpenNaverHome");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The call takes no arguments, so the lounge address comes from the loaded configuration.
        assertEquals("https://game.naver.com/lounge/demo_lounge/home", intent.getDataString());
    }

    /** A Google failure whose message carries the cancel status 12501 reaches Unity as a cancel; others as the error. */
    @Test
    public void googleFailureWithCancelStatusIsCancel() throws Exception {
        UnityHost.run("GC_GoogleLogin");
        // The listener is read from GCAuthGoogle's private static loginListener field, which the
        // login call set, so failures can be fed in without the app.
        Field field = GCAuthGoogle.class.getDeclaredField("loginListener");
        field.setAccessible(true);
        GCLoginListener listener = (GCLoginListener) field.get(null);
        int after = UnityPlayer.messages.size();
        // The status at the start of the message decides the outcome: 12501 becomes the cancel
        // payload, while 10 passes through as the GoogleApiException error.
        listener.failed(new Errors(GCError.GoogleApiException, "12501: "));
        assertEquals("Google|25|LoginCancel", UnityHost.await(FAIL, after));
        after = UnityPlayer.messages.size();
        listener.failed(new Errors(GCError.GoogleApiException, "10: "));
        assertEquals("Google|0|[GCError = GoogleApiException], [code = 0], [msg = 10: ]", UnityHost.await(FAIL, after));
    }
}
