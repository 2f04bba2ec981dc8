@file:JvmName("DataUploadKt")

package com.lorvanor.sdk.auth

import com.lorvanor.sdk.aesEncrypt

const val DAU = "/v1/auth/dau"

const val EVENT_ONLINE = "/v1/auth/online"

/**
 * Appends Unix seconds before encrypting, e.g. "abc" becomes "abc.1700000000".
 */
fun String.addTimeEncrypt(): String =
    (this + "." + (System.currentTimeMillis() / 1000)).aesEncrypt()
