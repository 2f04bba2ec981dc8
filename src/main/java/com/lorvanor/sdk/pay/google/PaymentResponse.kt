package com.lorvanor.sdk.pay.google

/**
 * The wallet's purchase text, sent to the server as it is for verification.
 */
data class PaymentResponse(val requestPurchase: String)
