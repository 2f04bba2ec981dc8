package com.lorvanor.sdk.pay

/**
 * The server's answer to a wallet order: `{"goodsName", "orderID", "gwalletOrder"}`; price and
 * currency keep CreatedOrder's defaults.
 */
class CreatedGwalletOrder(
    val goodsName: String = "",
    orderID: String = "",
    val gwalletOrder: String = ""
) : CreatedOrder(orderID)
