/*
 * Open, subclassable order result whose fields default to empty strings and zero price.
 */
package com.lorvanor.sdk.pay

open class CreatedOrder(val orderID: String = "", val price: Double = 0.0, val currency: String = "")
