package com.lorvanor.sdk.pay

/**
 * The server's answer to a paid order: `{"receiptData": ...}`.
 */
data class PayRequest(val receiptData: String)
