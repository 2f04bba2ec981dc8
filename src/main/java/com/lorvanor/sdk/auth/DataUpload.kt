/*
 * Reports daily-activity and online events by posting the user's UUID, timestamped and encrypted,
 * asynchronously; the outcome is only logged.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.aesEncrypt

const val DAU = "/v1/auth/dau"

const val EVENT_ONLINE = "/v1/auth/online"

/**
 * Seconds are appended before encryption, e.g. "abc" at 12345678 ms encrypts "abc.12345".
 */
fun String.addTimeEncrypt(): String =
    (this + "." + (System.currentTimeMillis() / 1000)).aesEncrypt()

internal object DataUpload {
    internal fun dau() {
        // No request is made while the UUID is empty.
        if (GCAuth.uuid.isEmpty()) {
            return
        }
        // The timestamp is taken per call, so each upload encrypts a fresh payload.
        val jsonObj = Klaxon().toJsonString(UUIDParam(GCAuth.uuid.addTimeEncrypt()))
        Http.postAPIAsync(DAU, jsonObj, success = {
            Log.i("DataUpload", "dau: success")
        }, listener = {
            Log.e("DataUpload", "dau: failed")
        })
    }

    internal fun online() {
        if (GCAuth.uuid.isEmpty()) {
            return
        }
        val jsonObj = Klaxon().toJsonString(UUIDParam(GCAuth.uuid.addTimeEncrypt()))
        Http.postAPIAsync(EVENT_ONLINE, jsonObj, success = {
            Log.i("DataUpload", "online: success")
        }, listener = {
            Log.e("DataUpload", "online: failed")
        })
    }
}
