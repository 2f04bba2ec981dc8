/*
 * Runs a test purchase for one product as three chained asynchronous steps: look up the product by
 * ID, refresh the auth token, then post a CreateOrder built from the product's price, currency and
 * store type plus the caller's role and server data. Each step starts only from the previous
 * step's success callback. Success hands the response's receiptData to the listener. HTTP and auth
 * errors are passed to failed unchanged, and exceptions raised while parsing or converting are
 * wrapped as JsonDecodeError.
 */
package com.lorvanor.sdk.pay

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import com.beust.klaxon.KlaxonException
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.auth.GCAuth
import java.io.StringReader

object GCTestPay {

    fun start(order: GCOrder, listener: GCPayListener) {
        Http.getAPIAsync("${FIND_PRODUCT}?ids=${order.productID}", null, {
            try {
                val klaxon = Klaxon()
                // The lookup response must be a JSON array; anything else fails this cast, and the
                // outer catch reports it as JsonDecodeError.
                val array = klaxon.parser(GCProduct::class).parse(StringReader(it)) as JsonArray<*>
                // Objects are mapped directly, other values go through the registered converter
                val products = arrayListOf<Any?>()
                array.forEach { element ->
                    if (element is JsonObject) {
                        val converted = klaxon.fromJsonObject(element, GCProduct::class.java, GCProduct::class) as GCProduct?
                            ?: throw KlaxonException("Couldn't convert $element")
                        products.add(converted)
                    } else if (element != null) {
                        products.add(
                            klaxon.findConverterFromClass(GCProduct::class.java, null)
                                .fromJson(JsonValue(element, null, null, klaxon))
                        )
                    } else {
                        // A single JSON null element aborts the whole lookup.
                        throw KlaxonException("Couldn't convert $element")
                    }
                }
                // Only the first product is used; an empty array makes first() throw, which is
                // reported as JsonDecodeError.
                val product = products.first() as GCProduct
                // Quantity and sandbox keep their defaults (1 and false), so the order is for one
                // unit at the looked-up amount and currency.
                val createOrder = CreateOrder(
                    product.amount, product.currency,
                    listOf(CreateOrderProduct(product.productID, product.channelProductID)),
                    product.storeType,
                    order.roleID, order.roleName, order.serverID, order.serverName, order.extraData
                )
                // The token is refreshed just before the POST, and its header form authorizes the
                // create-order call.
                GCAuth.refreshToken({ token ->
                    Http.postAPIAsync(
                        CREATE_ORDER, Klaxon().toJsonString(createOrder), token.toHeader(),
                        { response ->
                            try {
                                val responseKlaxon = Klaxon()
                                // A response that is not a single JSON object, or that maps to
                                // null, throws here or at the !! below and becomes
                                // JsonDecodeError.
                                val request = responseKlaxon.fromJsonObject(
                                    responseKlaxon.parser(PayRequest::class).parse(StringReader(response)) as JsonObject,
                                    PayRequest::class.java, PayRequest::class
                                ) as PayRequest?
                                listener.success(request!!.receiptData)
                            } catch (e: Exception) {
                                listener.failed(Errors(GCError.JsonDecodeError, e.toString()))
                            }
                        },
                        {
                            listener.failed(it)
                        }
                    )
                }, {
                    listener.failed(it)
                })
            } catch (e: Exception) {
                listener.failed(Errors(GCError.JsonDecodeError, e.toString()))
            }
        }, {
            // Lookup failures reach the listener as the Http layer reported them, without
            // wrapping.
            listener.failed(it)
        })
    }
}
