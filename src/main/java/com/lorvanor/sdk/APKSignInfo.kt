package com.lorvanor.sdk

/**
 * Body of the signature check: the package's signing certificate digest and its name.
 */
data class APKSignInfo(
    val sign: String,
    val packageName: String
)
