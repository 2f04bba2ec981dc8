/*
 * Callbacks for a purchase: a receipt, an Errors, or a user cancel.
 */
package com.lorvanor.sdk.pay

import com.lorvanor.sdk.Errors

/**
 * success gets the receipt the server gave for the verified payment.
 */
interface GCPayListener {
    fun success(receipt: String)
    fun failed(err: Errors)
    fun cancel()
}
