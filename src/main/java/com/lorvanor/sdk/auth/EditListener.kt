/*
 * Callback reporting either success or failure with an Errors value.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

internal interface EditListener {
    fun success()
    fun failed(err: Errors)
}
