/*
 * Builds the callback pairs for the age steps: each success callback receives a Token and calls
 * URL.USER with that token's header, and each failure callback logs the Errors and forwards it
 * unchanged. The check reads the user and reports whether ageType is still 0. The update posts the
 * new ageType.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http

/**
 * Reads the user's info; ageType 0 is the unset default of UserInfo, so the user still needs age
 * verification.
 */
internal fun needAgeTypeSuccess(listener: GCNeedAgeVerificationListener): (Token) -> Unit = { token ->
    Http.getAPIAsync(URL.USER, token.toHeader(), { data ->
        try {
            // A thrown parse error and a null result both become JsonDecodeError; only the thrown
            // one carries its message.
            val userInfo = Klaxon().parse<UserInfo>(data)
            if (userInfo == null) {
                listener.failed(Errors(GCError.JsonDecodeError))
            } else {
                listener.success(userInfo.ageType == 0)
            }
        } catch (e: Exception) {
            Log.e("GCAgeVerification", e.toString())
            listener.failed(Errors(GCError.JsonDecodeError, e.toString()))
        }
    }, {
        Log.e("GCAgeVerification", it.toString())
        listener.failed(it)
    })
}

internal fun needAgeTypeFailure(listener: GCNeedAgeVerificationListener): (Errors) -> Unit = {
    Log.e("GCAgeVerification", it.toString())
    listener.failed(it)
}

/**
 * The body is an object whose only key, ageType, holds the given value, e.g. 18. The server's
 * reply is only logged, never parsed.
 */
internal fun updateAgeTypeSuccess(ageType: Int, listener: GCAgeVerificationListener): (Token) -> Unit = { token ->
    val json = JsonObject(mapOf("ageType" to ageType)).toJsonString()
    Http.postAPIAsync(URL.USER, json, token.toHeader(), {
        Log.i("GCAgeVerification", "update: $it")
        listener.success()
    }, {
        Log.e("GCAgeVerification", it.toString())
        listener.failed(it)
    })
}

internal fun updateAgeTypeFailure(listener: GCAgeVerificationListener): (Errors) -> Unit = {
    Log.e("GCAgeVerification", it.toString())
    listener.failed(it)
}
