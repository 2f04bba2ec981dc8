/*
 * Robolectric tests that run the payment jobs through UnityHost and check two things: the messages
 * Unity receives and the order stored under the gc_pay_order preference. answer() notes the
 * message count, sends the job with its arguments, and waits for the first later message to the
 * named callback. Some answers arrive on other threads, so tests that expect two messages wait for
 * both and compare them in a way that does not depend on their order.
 */
import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.GCCore;
import com.lorvanor.sdk.pay.GCOrder;
import com.lorvanor.sdk.pay.GCPayListener;
import com.lorvanor.sdk.pay.GCTestPay;
import com.lorvanor.sdk.pay.google.Gwallet;
import com.lorvanor.sdk.utils.PreferenceUtils;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The pay jobs as Unity calls them: PlatformTool -> AccountSdk -> GooglePayBridge ->
 * GCPayGoogle -> wallet and backend stand-ins. In the default package because UnityHost is.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The failed-callback payload sent when a stored order blocks a new payment: the error text,
     * then '|' and the code.
     */
    static final String PENDING = "[GCError = OrderIsPending], [code = 0], [msg = Google Pay is processing]|0";

    @Before
    public void setUp() throws Exception {
        UnityHost.launch(null);
        UnityPlayer.messages.clear();
    }

    /** A guest session with the payment started and no stored order. */
    static void ready() throws Exception {
        UnityHost.run("GC_InitSDK {server}");
        UnityHost.run("GC_GuestLogin");
        UnityHost.run("GC_InitPayment android");
        // The order is removed after init, login and payment start, so an order left by an earlier
        // test cannot turn the next payment into a pending answer.
        PreferenceUtils.INSTANCE.remove("gc_pay_order");
    }

    /** Calls a job and returns the payload of the next message to Unity's method. */
    static String answer(String method, String call, String... args) throws Exception {
        int after = UnityPlayer.messages.size();
        UnityHost.call(call, Arrays.asList(args));
        return UnityHost.await(method, after);
    }

    static void assertReceipt(String receipt, String product, String role) {
        // Only substrings are checked, so other receipt fields and their order may vary.
        assertTrue(receipt, receipt.contains("\"productID\":\"" + product + "\"") && receipt.contains("\"roleID\":\"" + role + "\""));
    }

    @Test
    public void initPayment() throws Exception {
        // Both init variants answer "1|", with an empty part after the '|'.
        assertEquals("1|", answer("GoCross_InitPaymentCallBack", "GC_InitPayment", "android"));
        assertEquals("1|", answer("GoCross_InitPaymentCallBack", "GC_InitPayment_MyCard", "mycard", "true"));
    }

    @Test
    public void productLists() throws Exception {
        UnityHost.run("GC_InitSDK {server}");
        // Products come back in the order requested, joined with '|', with each object's keys in
        // CallbackFormatter's order.
        assertEquals("{\"productID\":\"gem_60\",\"channelProductID\":\"com.demo.gem60\",\"amount\":0.99,\"currency\":\"USD\"}|"
                        + "{\"productID\":\"gem_330\",\"channelProductID\":\"com.demo.gem330\",\"amount\":4.99,\"currency\":\"USD\"}",
                answer("GoCross_RequestProductListSuccessCallBack", "GC_RequestGoogleProductList", "gem_60|gem_330"));
        assertEquals("{\"productID\":\"pass_monthly\",\"channelProductID\":\"com.demo.pass.monthly\",\"amount\":9.99,\"currency\":\"USD\"}",
                answer("GoCross_RequestProductListSuccessCallBack", "GC_RequestMyCardProductList", "pass_monthly"));
        // One unknown id among known ones sends the failed callback with the server's code 2001
        // and its message.
        assertEquals("[GCError = HttpFailure], [code = 2001], [msg = unknown product: nope]",
                answer("GoCross_RequestProductListFailedCallBack", "GC_RequestGoogleProductList", "gem_60|nope"));
    }

    /** The wallet answers unpaid by default; the cancel clears the order stored for the purchase. */
    @Test
    public void payByGoogleUnpaidCancels() throws Exception {
        ready();
        // The six '|' fields are product, role id, role name, server id, server name and extra
        // data; a cancel sends an empty payload.
        assertEquals("", answer("GoCross_PayCancelCallBack", "GC_PayByGoogle", "gem_60|role-1|Hero|s1|Server One|chest-7"));
        assertNull(PreferenceUtils.INSTANCE.getString("gc_pay_order"));
    }

    /** GC_PayByMyCard pays through the same bridge; missing trailing fields are empty, extraData keeps further '|'. */
    @Test
    public void payByMyCardAndOrderText() throws Exception {
        ready();
        // Only product and role are given, so the logged order shows every later field as an empty
        // string.
        assertEquals("", answer("GoCross_PayCancelCallBack", "GC_PayByMyCard", "gem_330|role-2"));
        // Seven fields are given: everything from the sixth field on, including its '|', becomes
        // extraData.
        assertEquals("", answer("GoCross_PayCancelCallBack", "GC_PayByGoogle", "gem_60|role-1|Hero|s1|One|chest|7"));
        StringBuilder orders = new StringBuilder();
        // The orders are read from the GCPayGoogle log tag and joined into one string, so indexOf
        // searches all entries at once.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GCPayGoogle")) orders.append(item.msg).append('\n');
        assertTrue(orders.toString(), orders.indexOf("roleID=role-2, roleName=, serverID=, serverName=, extraData=, ") >= 0);
        assertTrue(orders.toString(), orders.indexOf("serverName=One, extraData=chest|7, ") >= 0);
    }

    @Test
    public void storedOrderIsPending() throws Exception {
        ready();
        // The stored order id is unknown to the server, so its verification fails with 2003 while
        // the new payment is refused as pending.
        PreferenceUtils.INSTANCE.setString("gc_pay_order", "{\"orderID\":\"o-unknown\",\"productID\":\"gem_60\"}");
        int after = UnityPlayer.messages.size();
        UnityHost.call("GC_PayByGoogle", Arrays.asList("gem_60|role-1|Hero|s1|Server One|"));
        // the stored order's verification answers on OkHttp's thread, the pending answer on the caller's: either may come first
        List<String> failed = UnityHost.await("GoCross_PayFailedCallBack", after, 2);
        // Sorting removes the dependence on which thread answered first; the expected list is
        // already in sorted order, since "[GCError = H" sorts before "[GCError = O".
        Collections.sort(failed);
        assertEquals(Arrays.asList("[GCError = HttpFailure], [code = 2003], [msg = no such order]|2003", PENDING), failed);
    }

    @Test
    public void paidPurchaseGivesVerifiedReceipt() throws Exception {
        ready();
        // Makes the wallet report the next purchase as paid instead of its default unpaid answer.
        Gwallet.payNextPurchaseForTest();
        String paid = answer("GoCross_PaySuccessCallBack", "GC_PayByGoogle", "gem_60|role-1|Hero|s1|Server One|");
        // The payload is a JSON receipt followed by '|' and an empty last field.
        assertTrue(paid, paid.endsWith("}|"));
        assertReceipt(paid, "gem_60", "role-1");
        assertNull(PreferenceUtils.INSTANCE.getString("gc_pay_order"));
    }

    @Test
    public void testPayGivesReceipt() throws Exception {
        ready();
        CompletableFuture<String> answer = new CompletableFuture<>();
        // Every listener outcome completes the future. A failure or cancel therefore shows up as
        // the assertion message instead of an 8 s timeout.
        GCTestPay.INSTANCE.start(new GCOrder("gem_330", "role-9", "Mage", "s9", "Nine", ""), new GCPayListener() {
            @Override public void success(String receipt) { answer.complete(receipt); }
            @Override public void failed(Errors err) { answer.complete(err.toString()); }
            @Override public void cancel() { answer.complete("cancel"); }
        });
        assertReceipt(answer.get(8, TimeUnit.SECONDS), "gem_330", "role-9");
    }

    /** A purchase whose verification gets no answer stays stored; the next payment verifies it instead of buying. */
    @Test
    public void unansweredVerificationKeepsOrder() throws Exception {
        ready();
        // Starting and then stopping a server gives a URL with nothing listening on it.
        StandInServer down = StandInServer.start();
        down.stop();
        Gwallet.payNextPurchaseForTest();
        int after = UnityPlayer.messages.size();
        UnityHost.call("GC_PayByGoogle", Arrays.asList("gem_330|role-5"));
        // the order is created and stored off the main thread; the wallet answers once the main looper runs
        for (int i = 0; i < 400 && PreferenceUtils.INSTANCE.getString("gc_pay_order") == null; i++) Thread.sleep(20);
        GCCore.INSTANCE.setApiBaseURL(down.url());
        String failed = UnityHost.await("GoCross_PayFailedCallBack", after);
        assertTrue(failed, failed.startsWith("[GCError = ServerNoResponse]"));
        assertTrue(PreferenceUtils.INSTANCE.getString("gc_pay_order").contains("purchaseToken"));
        // paying again while the server is still down: the pending answer and the unanswered verification keep the order
        after = UnityPlayer.messages.size();
        UnityHost.call("GC_PayByGoogle", Arrays.asList("gem_60|role-1"));
        // Two failed messages are expected, the pending refusal and the unanswered verification,
        // so the test checks that the list contains PENDING rather than comparing positions.
        assertTrue(UnityHost.await("GoCross_PayFailedCallBack", after, 2).contains(PENDING));
        assertTrue(PreferenceUtils.INSTANCE.getString("gc_pay_order").contains("purchaseToken"));
        // With the working server restored, the new payment is refused as pending again. This time
        // the stored order verifies, and the success receipt is for gem_330 and role-5, the first
        // purchase, not the new request.
        GCCore.INSTANCE.setApiBaseURL(UnityHost.server.url());
        after = UnityPlayer.messages.size();
        assertEquals(PENDING, answer("GoCross_PayFailedCallBack", "GC_PayByGoogle", "gem_60|role-1"));
        // after was taken before the pay call, so the success message is found whether it arrives
        // before or after the pending one.
        assertReceipt(UnityHost.await("GoCross_PaySuccessCallBack", after), "gem_330", "role-5");
    }

    /** A product query answered with an empty list fails the payment. */
    @Test
    public void productNotFoundFailsPayment() throws Exception {
        ready();
        // This server answers the product path with an empty list and every other path with 404,
        // so the product query fails.
        HttpServer none = SdkCallsTest.answering("/v1/payment/product/play_store", "[]", new AtomicInteger());
        GCCore.INSTANCE.setApiBaseURL("http://127.0.0.1:" + none.getAddress().getPort());
        try {
            assertEquals("[GCError = GoogleQueryFailed], [code = 0], [msg = Google query product failed]|0",
                    answer("GoCross_PayFailedCallBack", "GC_PayByGoogle", "gem_60|role-1"));
        } finally {
            // Restoring the shared base URL and stopping the server in finally keeps later tests
            // unaffected even when the assertion fails.
            GCCore.INSTANCE.setApiBaseURL(UnityHost.server.url());
            none.stop(0);
        }
    }
}
