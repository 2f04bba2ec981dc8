/*
 * Callbacks for updating the user's age type: plain success or an Errors.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCAgeVerificationListener {
    fun success()
    fun failed(err: Errors)
}
