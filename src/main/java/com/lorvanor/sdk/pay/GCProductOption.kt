package com.lorvanor.sdk.pay

/**
 * requestPurchase is the store's request text for the product, handed to the wallet as it is.
 */
data class GCProductOption(val version: String, val requestPurchase: String)
