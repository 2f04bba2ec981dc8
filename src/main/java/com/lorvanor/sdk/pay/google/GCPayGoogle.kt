/*
 * Runs an in-app purchase through the Gwallet flow. init stores the role and listener and
 * initialises Gwallet. start either re-verifies a stored order or goes on to query the product,
 * create a server order, launch the purchase and verify its result. Failures, cancels and success
 * report through payFailed, payCancel and paySuccess. These notify GCCore.event and the listener,
 * and decide whether the "gc_pay_order" entry is kept. Order creation and verification reach the
 * server only after GCAuth.refreshToken, through callback objects.
 */
package com.lorvanor.sdk.pay.google

import android.app.Activity
import android.content.Context
import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.auth.GCAuth
import com.lorvanor.sdk.pay.CreateOrder
import com.lorvanor.sdk.pay.CreateOrderProduct
import com.lorvanor.sdk.pay.GCCreateOrderListener
import com.lorvanor.sdk.pay.GCOrder
import com.lorvanor.sdk.pay.GCPayListener
import com.lorvanor.sdk.pay.GCProduct
import com.lorvanor.sdk.pay.GCProductListener
import com.lorvanor.sdk.pay.GCRole
import com.lorvanor.sdk.utils.PreferenceUtils

/**
 * The pending order stored under "gc_pay_order" blocks any new purchase until it is cleared by a
 * success, cancel or a failure other than no response or the pending answer.
 */
object GCPayGoogle{
    /**
     * Set only by init; while it is null, results reach GCCore.event but no caller.
     */
    private var listener: GCPayListener? = null
    private var role: GCRole? = null

    /**
     * Verification has finished, so the stored order is dropped before the receipt is handed to
     * the listener.
     */
    internal fun paySuccess(receipt: String){
        PreferenceUtils.remove("gc_pay_order")
        GCCore.event?.paySuccess()
        listener?.success(receipt)
    }

    internal fun payFailed(err: Errors) {
        // A no-response failure keeps the stored order so that the next start can verify it again
        // instead of charging twice; so does the pending answer, whose verification is under way.
        if (err.error != GCError.ServerNoResponse && err.error != GCError.OrderIsPending) {
            PreferenceUtils.remove("gc_pay_order")
        }
        GCCore.event?.payFailed()
        listener?.failed(err)
    }

    /**
     * The event side records a cancel as payFailed, while the listener gets the separate cancel
     * callback.
     */
    internal fun payCancel(){
        PreferenceUtils.remove("gc_pay_order")
        GCCore.event?.payFailed()
        listener?.cancel()
    }

    /**
     * Must run before start, or the listener stays null and purchase results are not delivered to
     * the caller.
     */
    fun init(context: Context, role: GCRole, listener: GCPayListener?) {
        GCPayGoogle.role = role
        GCPayGoogle.listener = listener

        Gwallet.init(context, InitGwalletListener())
    }

    fun start(activity: Activity, order: GCOrder){
        GCCore.event?.callPay()
        // A missing entry becomes an empty string, so absent and empty both mean no order is
        // pending.
        val gwalletOrder = PreferenceUtils.getString("gc_pay_order") ?: ""
        // A stored order is still awaiting verification, so no new purchase is started
        if (gwalletOrder.isNotEmpty()) {
            verifyGwallet(gwalletOrder)
            // This runs after verification is already under way, and keeps the stored order for
            // the verification's own answer to clear.
            payFailed(Errors(GCError.OrderIsPending, "Google Pay is processing"))
        }else{
            startGwallet(activity, order)
        }
    }

    /**
     * Steps run in sequence, each in the previous one's callback: product query, server order
     * creation, Gwallet purchase, then verification.
     */
    private fun startGwallet(activity: Activity, gcOrder: GCOrder) {
        queryProducts(listOf(gcOrder.productID), object: GCProductListener{
            override fun success(products: List<GCProduct>) {
                // Only one product ID is queried, so only the first result is used; none is a failure.
                val product = products.getOrNull(0) ?: return failed(Errors(GCError.GoogleQueryFailed, "Google query product failed"))
                val order = CreateOrder(
                    payAmount = product.amount,
                    payCurrency = product.currency,
                    products = listOf(CreateOrderProduct(product.productID, channelProductID = product.channelProductID)),
                    storeType = product.storeType,
                    roleID = gcOrder.roleID,
                    roleName = gcOrder.roleName,
                    serverID = gcOrder.serverID,
                    serverName = gcOrder.serverName,
                    extraData = gcOrder.extraData
                )
                if (gcOrder.roleID != "") {
                    order.roleID = gcOrder.roleID
                    order.roleName = gcOrder.roleName
                    order.serverID = gcOrder.serverID
                    order.serverName = gcOrder.serverName
                }

                // Checked before any server order is created, so an unbuyable product leaves no
                // stored order behind; the later option!! calls rely on this check.
                if (product.option == null) {
                    failed(Errors(GCError.GoogleQueryFailed, "Google query product failed"))
                    return
                }

                createOrder(order, object: GCCreateOrderListener{
                    override fun success(goodsName: String, orderID: String, gwalletOrder: String) {
                        // Stored before the purchase screen opens, so an order whose answer never
                        // arrives is verified by the next start instead of being bought again.
                        PreferenceUtils.setString("gc_pay_order", gwalletOrder)
                        val request = PurchaseRequest(
                            version = product.option!!.version,
                            requestPurchase = product.option!!.requestPurchase
                        )

                        Gwallet.startAsync(activity, request, object : StartGwalletListener {
                            override fun onSuccess(response: PaymentResponse) {
                                // The purchase response's requestPurchase replaces the server
                                // order string as the stored entry, through verifyGwallet.
                                verifyGwallet(response.requestPurchase)
                            }

                            override fun onFailure(err: Errors) {
                                Log.e("GCPayGoogle", "onFailure: $err")
                                payFailed(err)
                            }

                            override fun onCancel() {
                                payCancel()
                            }
                        })
                    }

                    override fun failed(err: Errors) {
                        payFailed(err)
                    }

                })
            }

            override fun failed(err: Errors) {
                payFailed(err)
            }
        })
    }

    /**
     * The order is serialised with Klaxon before the token refresh, and CreateOrderSuccess
     * receives the JSON together with the caller's listener.
     */
    internal fun createOrder(order: CreateOrder, listener: GCCreateOrderListener) {
        val orderJson = Klaxon().toJsonString(order)
        Log.d("GCPayGoogle", "startGwallet - order: $order")
        GCAuth.refreshToken(CreateOrderSuccess(orderJson, listener), CreateOrderFailure(listener))
    }

    /**
     * The string is saved first, so it stays pending until the verification's own answer clears
     * it.
     */
    internal fun verifyGwallet(orderJson: String) {
        PreferenceUtils.setString("gc_pay_order", orderJson)
        GCAuth.refreshToken(VerifyGwalletSuccess(orderJson), VerifyGwalletFailure)
    }


    /**
     * Several IDs travel in one query parameter, e.g. ["a", "b"] gives "?ids=a,b".
     * Http.getAPIAsync receives null for its second argument.
     */
    fun queryProducts(productIds: List<String>, listener: GCProductListener){
        val ids = productIds.joinToString(",")
        Http.getAPIAsync("${URL.PRODUCT_PLAY_STORE}?ids=$ids", null, QueryProductsSuccess(listener), QueryProductsFailure(listener))
    }
}
