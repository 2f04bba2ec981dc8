/*
 * Callbacks for creating a wallet order: the three order fields, or an Errors.
 */
package com.lorvanor.sdk.pay

import com.lorvanor.sdk.Errors

/**
 * gwalletOrder is the order text the server keeps for the wallet purchase.
 */
interface GCCreateOrderListener {
    fun success(goodsName: String, orderID: String, gwalletOrder: String)
    fun failed(err: Errors)
}
