/*
 * Adapts OkHttp's Callback to two lambdas: a 2xx body goes to listener, and every other outcome
 * goes to errorListener as Errors. Network failures and 5xx map to ServerNoResponse, 404 maps to
 * HttpFailure with code 1025, and other statuses are decoded as HttpError.
 */
package com.lorvanor.sdk

import android.util.Log
import com.beust.klaxon.Klaxon
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class HttpOnRequestCallback : Callback {
    private val errorListener: (Errors) -> Unit
    private val listener: (String) -> Unit
    constructor(errorListener: (Errors) -> Unit, listener: (String) -> Unit) {
        this.errorListener = errorListener
        this.listener = listener
    }

    override fun onFailure(call: Call, e: IOException) {
        errorListener(Errors(GCError.ServerNoResponse, "Request Failed"))
    }

    override fun onResponse(call: Call, response: Response) {
        // A missing body becomes an empty string, so listener may receive one.
        val responseBody = response.body?.string() ?: ""
        Log.i("response==", response.toString())
        Log.i("responseBody==", responseBody)
        when (response.code) {
            in 200..299 -> {
                listener(responseBody)
            }
            404 -> {
                errorListener(Errors(GCError.HttpFailure, "404 Error", 1025))
            }
            in 500..599 -> {
                errorListener(Errors(GCError.ServerNoResponse, "server is down"))
            }
            else -> {
                // For example, a 401 whose body parses to HttpError yields HttpFailure with the
                // server's message and code, while a body that cannot be parsed, or parses to
                // null, reports HttpUnknownError carrying the raw body.
                val model: HttpError = try {
                    Klaxon().parse(responseBody)!!
                } catch (e: Exception) {
                    errorListener(Errors(GCError.HttpUnknownError, responseBody))
                    return
                }
                errorListener(Errors(GCError.HttpFailure, model.message, model.code))
            }
        }
    }
}
