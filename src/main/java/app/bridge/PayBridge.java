/*
 * Defines the payment operations each store implementation provides and the shared reporting
 * methods they call. Subclasses start SDK work in initPay, queryProducts and startPay, then pass
 * outcomes to the notify methods. Those methods log them and send a '|'-separated string to fixed
 * Unity callbacks through PlatformLog.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.OS;
import com.lorvanor.sdk.pay.GCOrder;
import com.lorvanor.sdk.pay.GCProduct;
import com.lorvanor.sdk.pay.GCRole;

import java.util.ArrayList;
import java.util.List;

import formatter.CallbackFormatter;

public abstract class PayBridge
{
    public abstract void initPay(final Activity activity, final GCRole role, boolean isIos);

    public abstract void queryProducts(final ArrayList<String> productIdList, final OS channel);

    public abstract void startPay(final Activity activity, final GCOrder order);

    public abstract void handleActivityResult(final int requestCode, final int resultCode, final Intent data);

    public void notifyQuerySuccess(final List<GCProduct> products, final OS channel) {
        PlatformLog.logInfo("_GC_NotifyQuerySuccess    success. channel = " + channel);

        int length = products.size();

        // The capacity is only a starting size for the builder; an empty list gives an empty
        // message.
        StringBuilder stringBuilder = new StringBuilder(Math.max(length * 2 - 1, 0));
        for (int index = 0; index < length; index++) {
            String resultStr =  CallbackFormatter.formatProduct(products.get(index));
            // Products are joined with '|', with no separator after the last; e.g. three products
            // give 'A|B|C', where each part is the CallbackFormatter text.
            if (index == length - 1) {
                stringBuilder.append(resultStr);
            }
            else {
                stringBuilder.append(resultStr).append("|");
            }
        }

        PlatformLog.sendUnityMessage("GoCross_RequestProductListSuccessCallBack", stringBuilder.toString());
    }

    public void notifyQueryFailed(final Errors errors, final OS channel) {
        PlatformLog.logError(String.format("GC_NotifyQueryFailed    errors = %s  channel = %s",
            PlatformLog.formatError(errors), channel.toString()));
        PlatformLog.sendUnityMessage("GoCross_RequestProductListFailedCallBack", PlatformLog.formatError(errors));
    }

    public void notifyPaySuccess(final String payToken, final String extraData, final OS channel)
    {
        PlatformLog.logInfo(String.format("paySuccess    payToken = %s  extraData = %s  channel = %s",
                payToken, extraData, channel.toString()));
        // extraData is always appended, so an empty value still leaves a trailing '|'.
        PlatformLog.sendUnityMessage("GoCross_PaySuccessCallBack", payToken + "|" + extraData);
    }

    public void notifyPayCancel(final OS channel) {
        PlatformLog.logError("payCancel  channel = " + channel.toString());
        // Cancel carries no details; Unity gets an empty string.
        PlatformLog.sendUnityMessage("GoCross_PayCancelCallBack", "");
    }

    public void notifyPayFailed(final Errors errors, final OS channel) {
        PlatformLog.logError(String.format("payFailed    errors = %s, channel = %s",
                PlatformLog.formatError(errors),
                channel.toString()));
        // Error text first and code last, e.g. '[GCError = X], [code = 5], [msg = m]|5', the
        // reverse of the login failure layout.
        PlatformLog.sendUnityMessage("GoCross_PayFailedCallBack", PlatformLog.formatError(errors) + "|" + errors.getCode());
    }

    public void notifyInitPaymentResult(boolean isSuccess, Errors error, OS channel) {
        if (error != null) {
            PlatformLog.logError("Init Payment  failed.  channel = " + channel.toString());
        }
        else {
            PlatformLog.logInfo("Init Payment  success.  channel = " + channel.toString());
        }

        // Sends '1|' or '0|', followed by the formatted error when one is given; the log level
        // follows whether an error is present, not isSuccess.
        PlatformLog.sendUnityMessage(
                "GoCross_InitPaymentCallBack",
                (isSuccess ? "1" : "0") + "|" + (error != null ? PlatformLog.formatError(error) : ""));
    }
}
