/*
 * One order line with product and channel product IDs; quantity defaults to 1.
 */
package com.lorvanor.sdk.pay

data class CreateOrderProduct(val productID: String, val channelProductID: String, val quantity: Int = 1)
