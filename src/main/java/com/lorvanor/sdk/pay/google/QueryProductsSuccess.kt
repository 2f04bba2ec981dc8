/*
 * Turns the product-list reply into GCProduct objects for a GCProductListener.
 * QueryProductsSuccess parses the body, and QueryProductsFailure logs an Errors that arrives
 * instead of a body and forwards it. A thrown parse error reports its message; a null result
 * reports JsonDecodeError alone.
 */
package com.lorvanor.sdk.pay.google

import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.pay.GCProduct
import com.lorvanor.sdk.pay.GCProductListener

/**
 * The body must be a JSON array of products; any other shape is reported as JsonDecodeError.
 */
class QueryProductsSuccess(private val listener: GCProductListener) : (String) -> Unit {
    override fun invoke(data: String) {
        val products = try {
            Klaxon().parseArray<GCProduct>(data)
        } catch (e: Exception) {
            Log.e("GCPayGoogle", "queryProducts: $e")
            listener.failed(Errors(GCError.JsonDecodeError, e.toString()))
            // Returning here keeps the null check below from sending a second failure.
            return
        }
        if (products == null) {
            listener.failed(Errors(GCError.JsonDecodeError))
        } else {
            listener.success(products)
        }
    }
}

class QueryProductsFailure(private val listener: GCProductListener) : (Errors) -> Unit {
    override fun invoke(err: Errors) {
        Log.e("GCPayGoogle", "queryProducts: $err")
        listener.failed(err)
    }
}
