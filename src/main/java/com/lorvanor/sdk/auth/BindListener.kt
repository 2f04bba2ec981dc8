/*
 * Callback pair that receives either plain completion or an Errors value.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface BindListener {
    fun success()
    fun failed(err: Errors)
}
