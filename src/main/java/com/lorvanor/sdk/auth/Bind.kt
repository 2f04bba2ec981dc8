/*
 * Extension functions on GCAuth that send bind and unbind requests. Each first calls refreshToken,
 * then sends its token's type and access token as the Authorization header, and reports the
 * outcome to a BindListener.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.lorvanor.sdk.Http

fun GCAuth.bind(path: String, json: String, listener: BindListener) {
    // If the token step fails, no HTTP call is made and the error goes straight to
    // listener.failed.
    refreshToken({
        Http.postAPIAsync(path, json, mapOf("Authorization" to "${it.tokenType} ${it.accessToken}"),
            { res ->
                Log.i("GCAuth-Bind", "OK: $res")
                listener.success()
            }, { err ->
                Log.e("GCAuth-Bind", err.toString())
                listener.failed(err)
            })
    }, { err ->
        Log.e("GCAuth-Bind", err.toString())
        listener.failed(err)
    })
}

fun GCAuth.unbind(path: String, listener: BindListener) {
    refreshToken({
        // The DELETE carries an empty body, so only the path says what to unbind.
        Http.deleteAPIAsync(path, "", mapOf("Authorization" to "${it.tokenType} ${it.accessToken}"),
            { res ->
                Log.i("GCAuth-UnBind", "OK: $res")
                listener.success()
            }, { err ->
                Log.e("GCAuth-UnBind", err.toString())
                listener.failed(err)
            })
    }, { err ->
        Log.e("GCAuth-UnBind", err.toString())
        listener.failed(err)
    })
}
