/*
 * Two-outcome callback: success carries no value, failed carries an Errors.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCUploadListener {
    fun success()
    fun failed(err: Errors)
}
