/*
 * Holds the two callbacks of the verify step of a wallet payment. VerifyGwalletSuccess posts
 * orderJson to VERIFY_GWALLET with the token's header and hands the reply's receiptData to
 * GCPayGoogle.paySuccess. Every failure goes to GCPayGoogle.payFailed, whether it comes from the
 * token step, the request or parsing. Unlike the order and product callbacks, these hold no
 * listener of their own.
 */
package com.lorvanor.sdk.pay.google

import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.auth.Token
import com.lorvanor.sdk.pay.PayRequest

/**
 * Sends the stored order or the wallet's purchase text as it is; the answer is
 * `{"receiptData": ...}`.
 */
class VerifyGwalletSuccess(private val orderJson: String) : (Token) -> Unit {
    override fun invoke(token: Token) {
        Http.postAPIAsync(URL.VERIFY_GWALLET, orderJson, token.toHeader(), { data ->
            val request = try {
                Klaxon().parse<PayRequest>(data)
            } catch (e: Exception) {
                Log.e("GCPayGoogle", "verifyGwallet: $e")
                GCPayGoogle.payFailed(Errors(GCError.JsonDecodeError, e.toString()))
                // Leaving the lambda here stops the null check below from calling payFailed a
                // second time.
                return@postAPIAsync
            }
            if (request == null) {
                GCPayGoogle.payFailed(Errors(GCError.JsonDecodeError))
            } else {
                GCPayGoogle.paySuccess(request.receiptData)
            }
        }, {
            GCPayGoogle.payFailed(it)
        })
    }
}

/**
 * The token refresh failed, so nothing was verified.
 */
object VerifyGwalletFailure : (Errors) -> Unit {
    override fun invoke(err: Errors) {
        Log.e("GCPayGoogle", "verifyGwallet: $err")
        GCPayGoogle.payFailed(err)
    }
}
