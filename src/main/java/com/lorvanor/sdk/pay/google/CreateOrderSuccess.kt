/*
 * Holds the two callbacks of the order step. CreateOrderSuccess parses the reply as a
 * CreatedGwalletOrder and hands the listener its three string fields. CreateOrderFailure logs the
 * failed token step and forwards its error. An HTTP error from the order request itself goes to
 * the listener without being logged. The listener gets success only for an order that parsed to a
 * non-null value.
 */
package com.lorvanor.sdk.pay.google

import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.auth.Token
import com.lorvanor.sdk.pay.CreatedGwalletOrder
import com.lorvanor.sdk.pay.GCCreateOrderListener

/**
 * Posts the order with the refreshed token; the answer is `{"goodsName", "orderID", "gwalletOrder"}`.
 */
class CreateOrderSuccess(private val orderJson: String, private val listener: GCCreateOrderListener) : (Token) -> Unit {
    override fun invoke(token: Token) {
        Http.postAPIAsync(URL.CREATE_ORDER, orderJson, token.toHeader(), { data ->
            val order = try {
                Klaxon().parse<CreatedGwalletOrder>(data)
            } catch (e: Exception) {
                Log.e("GCPayGoogle", "createOrder: $e")
                listener.failed(Errors(GCError.JsonDecodeError, e.toString()))
                // This return leaves only the reply lambda, so the null check below cannot send a
                // second failure after a thrown parse error.
                return@postAPIAsync
            }
            if (order == null) {
                listener.failed(Errors(GCError.JsonDecodeError))
            } else {
                listener.success(order.goodsName, order.orderID, order.gwalletOrder)
            }
        }, {
            listener.failed(it)
        })
    }
}

/**
 * The token refresh failed, so no order was sent.
 */
class CreateOrderFailure(private val listener: GCCreateOrderListener) : (Errors) -> Unit {
    override fun invoke(err: Errors) {
        Log.e("GCPayGoogle", "createOrder: $err")
        listener.failed(err)
    }
}
