/*
 * Relative server paths for product lookup, order creation and wallet verification.
 */
package com.lorvanor.sdk.pay.google

object URL {
    const val PRODUCT_PLAY_STORE = "/v1/payment/product/play_store"
    const val CREATE_ORDER = "/v1/payment/orders/gwallet"
    const val VERIFY_GWALLET = "/v1/payment/verify/gwallet"
}
