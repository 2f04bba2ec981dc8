/*
 * Callbacks for a wallet purchase: the purchase text, an Errors, or a cancel.
 */
package com.lorvanor.sdk.pay.google

import com.lorvanor.sdk.Errors

/**
 * Exactly one of the three is called for each purchase the wallet starts.
 */
interface StartGwalletListener {
    fun onSuccess(response: PaymentResponse)
    fun onFailure(err: Errors)
    fun onCancel()
}
