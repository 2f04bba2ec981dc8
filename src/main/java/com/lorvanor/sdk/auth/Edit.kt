/*
 * Posts json to path and gives the listener only success or failure; the response body is logged
 * as nothing and dropped.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.lorvanor.sdk.Http

/**
 * Logs each outcome, then passes it on to the listener unchanged.
 */
internal fun GCAuth.edit(path: String, json: String, listener: EditListener) {
    Http.postAPIAsync(path, json, success = {
        Log.i("GCAuth-Edit", "OK")
        listener.success()
    }, listener = {
        Log.e("GCAuth-Edit", it.toString())
        listener.failed(it)
    })
}
