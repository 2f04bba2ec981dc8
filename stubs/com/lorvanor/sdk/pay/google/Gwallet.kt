/*
 * Stand-in for the Google Play wallet billing client (not served here): init reports the wallet
 * ready, and a purchase answers unpaid (the buyer cancels) unless a test's own call has set a paid
 * answer with Gwallet.payNextPurchaseForTest(). Written from GCPayGoogle's calls.
 */
package com.lorvanor.sdk.pay.google

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.beust.klaxon.JsonObject
import java.util.UUID

object Gwallet {
    /**
     * Set only by a test; one purchase uses it up, so the wallet goes back to unpaid.
     */
    @Volatile
    private var paidNext = false

    /**
     * For tests only: the next purchase is paid.
     */
    @JvmStatic
    fun payNextPurchaseForTest() {
        paidNext = true
    }

    fun init(context: Context, listener: InitGwalletListener) {
        Log.i("Gwallet", "init: ${context.packageName}")
        Handler(Looper.getMainLooper()).post { listener.onSuccess() }
    }

    /**
     * Answers on the main thread, as the wallet's purchase screen would.
     */
    fun startAsync(activity: Activity, request: PurchaseRequest, listener: StartGwalletListener) {
        Log.i("Gwallet", "startAsync: $request")
        val paid = paidNext
        paidNext = false
        Handler(activity.mainLooper).post {
            if (paid) {
                val purchase = JsonObject(mapOf(
                    "requestPurchase" to request.requestPurchase,
                    "purchaseToken" to UUID.randomUUID().toString()
                ))
                listener.onSuccess(PaymentResponse(requestPurchase = purchase.toJsonString()))
            } else {
                listener.onCancel()
            }
        }
    }
}
