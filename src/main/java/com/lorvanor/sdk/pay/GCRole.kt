package com.lorvanor.sdk.pay

/**
 * The playing role a payment session starts for; blank when the role is not known yet.
 */
data class GCRole @JvmOverloads constructor(
    val roleID: String = "",
    val roleName: String = "",
    val serverID: String = "",
    val serverName: String = ""
)
