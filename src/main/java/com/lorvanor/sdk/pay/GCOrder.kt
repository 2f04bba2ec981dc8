package com.lorvanor.sdk.pay

/**
 * What the game asks to buy: the product and the role that buys it; extraData goes with the order
 * to the server.
 */
data class GCOrder(
    val productID: String,
    val roleID: String,
    val roleName: String,
    val serverID: String,
    val serverName: String,
    val extraData: String
)
