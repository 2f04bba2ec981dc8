/*
 * Validation error codes 5001–5006: invalid email, missing code or passwords, mismatched
 * confirmation, bad password length.
 */
package com.lorvanor.sdk.auth

internal object EmailErr {
    internal const val EMAIL_INVALID          = 5001L
    internal const val CODE_IS_NULL           = 5002L
    internal const val PASSWD_IS_NULL         = 5003L
    internal const val CONFIRM_PASSWD_IS_NULL = 5004L
    internal const val CONFIRM_PASSWD_NOT_SAME = 5005L
    internal const val PASSWD_LEN_INVALID    = 5006L
}
