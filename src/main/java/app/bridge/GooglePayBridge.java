/*
 * Implements the payment bridge for Google Play. initPay registers the only listener for purchase
 * outcomes, so it has to run before startPay, which just launches a purchase for the order.
 * Success, cancel and failure later arrive through that listener and go to the PayBridge notify
 * methods tagged OS.ANDROID. Product queries use their own listener per call and tag results with
 * the caller's channel.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.OS;
import com.lorvanor.sdk.pay.GCOrder;
import com.lorvanor.sdk.pay.GCPayListener;
import com.lorvanor.sdk.pay.GCProduct;
import com.lorvanor.sdk.pay.GCProductListener;
import com.lorvanor.sdk.pay.GCRole;
import com.lorvanor.sdk.pay.google.GCPayGoogle;

import java.util.ArrayList;
import java.util.List;

public class GooglePayBridge extends PayBridge
{
    @Override
    public void initPay(final Activity activity, final GCRole role, boolean isIos)
    {
        GCPayGoogle.INSTANCE.init(activity, role, new GCPayListener() {
            @Override
            public void cancel() {
                notifyPayCancel(OS.ANDROID);
            }

            @Override
            public void failed(final Errors errors) {
                notifyPayFailed(errors, OS.ANDROID);
            }

            @Override
            public void success(String receipt)
            {
                // Google supplies no extra data here, so Unity receives 'receipt|' with an empty
                // second field.
                notifyPaySuccess(receipt,"",OS.ANDROID);
            }
        });
    }

    @Override
    public void queryProducts(final ArrayList<String> productIdList, final OS channel)
    {
        GCPayGoogle.INSTANCE.queryProducts(productIdList, new GCProductListener() {
            @Override
            public void success(final List<GCProduct> list) {
                notifyQuerySuccess(list, channel);
            }

            @Override
            public void failed(final Errors errors) {
                notifyQueryFailed(errors, channel);
            }
        });
    }

    @Override
    public void startPay(final Activity activity, final GCOrder order)
    {
        GCPayGoogle.INSTANCE.start(activity,order);
    }

    @Override
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data)
    {

    }
}
