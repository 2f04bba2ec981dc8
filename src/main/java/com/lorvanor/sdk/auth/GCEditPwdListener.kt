/*
 * Callback for a password change: success carries nothing, failure carries Errors.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCEditPwdListener {

    fun success()

    fun failed(err: Errors)

}
