/*
 * Callbacks for the age check: a yes or no, or an Errors when the check failed.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

/**
 * success tells whether the user still has to go through age verification.
 */
interface GCNeedAgeVerificationListener {
    fun success(needAge: Boolean)
    fun failed(err: Errors)
}
