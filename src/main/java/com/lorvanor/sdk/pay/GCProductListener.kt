/*
 * Callbacks for the product list: the parsed products, or an Errors.
 */
package com.lorvanor.sdk.pay

import com.lorvanor.sdk.Errors

interface GCProductListener {
    fun success(products: List<GCProduct>)
    fun failed(err: Errors)
}
