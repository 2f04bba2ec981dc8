package com.lorvanor.sdk.pay.google

/**
 * What the wallet is asked to buy, taken from the product's option.
 */
data class PurchaseRequest(val version: String, val requestPurchase: String)
