/*
 * Wraps one shared OkHttpClient for JSON calls to GCCore.apiBaseURL. The GET, POST and DELETE
 * helpers all go through send, which checks the base URL, joins it with the path and enqueues the
 * call for HttpOnRequestCallback. getSync instead blocks on a full URL.
 */
package com.lorvanor.sdk

import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Requests to the game backend at GCCore.apiBaseURL. Answers come back on OkHttp's thread
 * through HttpOnRequestCallback.
 */
object Http {
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    fun getAPIAsync(path: String, headers: Map<String, String>?, success: (String) -> Unit, listener: (Errors) -> Unit) {
        // GET passes no body, as OkHttp requires for GET.
        send(path, "GET", null, headers, success, listener)
    }

    fun postAPIAsync(path: String, json: String?, headers: Map<String, String>? = null, success: (String) -> Unit, listener: (Errors) -> Unit) {
        // OkHttp needs a body for POST, so null JSON becomes an empty body.
        send(path, "POST", json ?: "", headers, success, listener)
    }

    fun deleteAPIAsync(path: String, json: String?, headers: Map<String, String>? = null, success: (String) -> Unit, listener: (Errors) -> Unit) {
        send(path, "DELETE", json ?: "", headers, success, listener)
    }

    /**
     * Blocking GET of a full URL; the body, or null on any failure.
     */
    fun getSync(url: String): String? {
        return try {
            // use closes the response. A body is returned for any HTTP status, since execute
            // throws only for failures such as I/O errors.
            client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() }
        } catch (e: Exception) {
            null
        }
    }

    private fun send(path: String, method: String, json: String?, headers: Map<String, String>?, success: (String) -> Unit, listener: (Errors) -> Unit) {
        val base = GCCore.apiBaseURL
        if (base.isNullOrEmpty()) {
            // With no base URL, the listener is called at once on the caller's thread and nothing
            // is sent.
            listener(Errors(GCError.APIBaseURLIsNull))
            return
        }
        val request = Request.Builder()
            .url(base.trimEnd('/') + path)
            .headers((headers ?: mapOf()).toHeaders())
            .method(method, json?.toRequestBody(JSON))
            .build()
        client.newCall(request).enqueue(HttpOnRequestCallback(listener, success))
    }
}
