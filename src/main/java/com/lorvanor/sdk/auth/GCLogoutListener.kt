/*
 * Callbacks for logging out: plain success or an Errors.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCLogoutListener {
    fun success()
    fun failed(err: Errors)
}
