package com.lorvanor.sdk.pay

/**
 * A store product as the server lists it; option holds what the store needs to launch the
 * purchase and is null when the store has nothing for it.
 */
data class GCProduct(
    val productID: String,
    val channelProductID: String,
    val amount: Double,
    val currency: String,
    val storeType: String,
    val option: GCProductOption? = null
)
