/*
 * Public age-check entry: each call first refreshes the token through GCAuth, passing success and
 * failure handlers built from the listener.
 */
package com.lorvanor.sdk.auth

public object GCAgeVerification {
    public fun needAgeType(listener: GCNeedAgeVerificationListener) {
        GCAuth.refreshToken(needAgeTypeSuccess(listener), needAgeTypeFailure(listener))
    }

    public fun updateAgeType(ageType: Int, listener: GCAgeVerificationListener) {
        GCAuth.refreshToken(updateAgeTypeSuccess(ageType, listener), updateAgeTypeFailure(listener))
    }
}
