/*
 * Contract for login providers started from an Activity, with handleResultCode taking back the
 * request code, result code and nullable Intent.
 */
package com.lorvanor.sdk.auth

import android.app.Activity
import android.content.Intent

interface GCAuthListener {

    fun login(activity: Activity, listener: GCLoginListener)

    fun bind(activity: Activity, listener: GCBindListener)

    fun unbind(listener: GCBindListener)

    fun handleResultCode(requestCode: Int, resultCode: Int, data: Intent?)

}
