/*
 * A process-wide singleton that holds no state but its pay bridge. Init, sign-in, binding and age
 * checks go to static methods of InitBridge and AuthBridge, and tracking goes to EventTracker,
 * with the channel passed through. Payment text arrives |-separated and is split here into a
 * product list or a GCOrder before reaching the bridge. Activity results are fanned out to
 * AuthBridge and then to the pay bridge, so both depend on handleActivityResult being called.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lorvanor.sdk.GCCore;
import com.lorvanor.sdk.OS;
import com.lorvanor.sdk.pay.GCOrder;
import com.lorvanor.sdk.pay.GCRole;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What PlatformTool and GameActivity call. Init, sign-in and tracking go to their bridges; every
 * channel pays through the one Google Play bridge, whose query callbacks echo the channel.
 */
public class AccountSdk {
    private static AccountSdk instance;

    /**
     * Created on the first call and kept for the life of the process.
     */
    public static AccountSdk getInstance() {
        if (instance == null) {
            instance = new AccountSdk();
        }
        return instance;
    }

    /**
     * One bridge per instance, so the state set by initPay is the state queryProducts and startPay
     * see.
     */
    private final PayBridge payBridge = new GooglePayBridge();

    public void initSdk(final Activity activity, String sdkHost, OS channel) {
        InitBridge.initSdk(activity, sdkHost, channel);
    }

    /// The role is not known before an order, so the payment starts with a blank one.
    public void initPayment(final Activity activity, String channelCode, OS channel, boolean isMyCard) {
        PlatformLog.logInfo(String.format("InitPayment    channelCode = %s, channel = %s, isMyCard = %s",
                channelCode, channel.toString(), isMyCard));
        // The bridge starts with a blank GCRole and false, and success is reported to the caller
        // right after initPay returns.
        payBridge.initPay(activity, new GCRole(), false);
        payBridge.notifyInitPaymentResult(true, null, channel);
    }

    /// 商品ID用 | 分隔: id1|id2
    /// Product ids joined by |: id1|id2
    public void requestProductList(String items, OS channel) {
        PlatformLog.logInfo(String.format("RequestProductList    items = %s, channel = %s", items, channel.toString()));
        // The | is escaped because split takes a regex. For example, a|b| gives [a, b], since
        // trailing empty ids are dropped; the copy is a mutable list.
        payBridge.queryProducts(new ArrayList<>(Arrays.asList(items.split("\\|"))), channel);
    }

    /// 订单: productID|roleID|roleName|serverID|serverName|extraData
    /// Order: productID|roleID|roleName|serverID|serverName|extraData; missing trailing fields are
    /// empty, and extraData keeps any further |.
    public void pay(final Activity activity, String items, OS channel) {
        PlatformLog.logInfo(String.format("Pay    items = %s, channel = %s", items, channel.toString()));
        // For example, p1|r1|Bob gives p1, r1 and Bob, then three blanks. Because of limit 6,
        // p|r|n|s|t|x|y makes x|y the extra data.
        String[] split = items.split("\\|", 6);
        // copyOf pads a short split with nulls, which the loop turns into empty strings.
        String[] fields = Arrays.copyOf(split, 6);
        for (int i = split.length; i < fields.length; i++) {
            fields[i] = "";
        }
        GCOrder order = new GCOrder(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
        payBridge.startPay(activity, order);
    }

    public void refreshToken() {
        AuthBridge.refreshToken();
    }

    public void autoLogin() {
        AuthBridge.autoLogin();
    }

    public void logout() {
        AuthBridge.logout();
    }

    public String getDeviceUuid() {
        return EventTracker.getDeviceUuid();
    }

    public void trackData(String commitData, String eventName) {
        // The event name goes first to trackEvent and the commit data second, the reverse of this
        // method's parameter order.
        EventTracker.trackEvent(eventName, commitData);
    }

    public void guestLogin() {
        AuthBridge.guestLogin();
    }

    public void guestLoginByDevice() {
        AuthBridge.guestLoginByDevice();
    }

    public void googleLogin(final Activity activity) {
        AuthBridge.loginGoogle(activity);
    }

    public void lineLogin(final Activity activity) {
        AuthBridge.loginLine(activity);
    }

    public void emailLogin(final Activity activity, String email, String password) {
        AuthBridge.emailLogin(activity, email, password);
    }

    public void sendEmailVerificationCode(String email) {
        AuthBridge.sendEmailVerificationCode(email);
    }

    public void emailSignUpLogin(final Activity activity, String email, String password, String verificationCode, String sendAdsInfo) {
        AuthBridge.emailSignUpLogin(activity, email, password, verificationCode, sendAdsInfo);
    }

    public void checkAuthBind() {
        AuthBridge.checkBind();
    }

    public void bindAuth(final Activity activity, AuthBridge.AuthBindType authBindType) {
        AuthBridge.bindAuth(activity, authBindType);
    }

    public void unbindAuth(final Activity activity, AuthBridge.AuthBindType authBindType) {
        AuthBridge.unbindAuth(activity, authBindType);
    }

    public void bindAuthEmail(String email, String password, String verificationCode) {
        AuthBridge.bindAuthForEmail(email, password, verificationCode);
    }

    public void unbindAuthEmail() {
        AuthBridge.unbindAuthForEmail();
    }

    public void checkNeedAgeVerification() {
        AuthBridge.checkNeedAgeVerification();
    }

    public void showAgeVerificationWebView(final Activity activity) {
        AuthBridge.showAgeVerificationWebView(activity);
    }

    public void updateAgeVerificationInfo(int verifyType) {
        AuthBridge.updateAgeVerification(verifyType);
    }

    public void showWebView(final Activity activity, String url) {
        PlatformLog.logInfo("ShowWebView    url = " + url);
        // Any app that handles ACTION_VIEW for the URL opens it; the page is not shown inside this
        // activity.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /// Naver lounge home of the game named in the SDK config.
    public void openNaverHome(final Activity activity) {
        // The lounge id comes from the SDK's local config and becomes one path segment of the page
        // address.
        String loungeId = GCCore.INSTANCE.getLocalConfig().getNaverLoungeId();
        showWebView(activity, "https://game.naver.com/lounge/" + loungeId + "/home");
    }

    /// Every result goes to the sign-in handlers and to the pay bridge.
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The auth handlers see every result first, then the pay bridge; neither is skipped,
        // whatever the request code.
        AuthBridge.handleActivityResult(requestCode, resultCode, data);
        payBridge.handleActivityResult(requestCode, resultCode, data);
    }
}
