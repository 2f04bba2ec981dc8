/*
 * Order-creation request body that GCTestPay serializes to JSON; role, server, extraData and
 * options can still be reassigned after construction.
 */
package com.lorvanor.sdk.pay

data class CreateOrder(
    val payAmount: Double,
    val payCurrency: String,
    val products: List<CreateOrderProduct>,
    val storeType: String,
    var roleID: String,
    var roleName: String,
    var serverID: String,
    var serverName: String,
    var extraData: String,
    val sandbox: Boolean = false,
    var options: Map<String, Any> = mapOf()
)
