/*
 * Relative API paths for the test payment endpoints, built from BASE_URL.
 */
package com.lorvanor.sdk.pay

const val BASE_URL = "/v1/payment";

const val FIND_PRODUCT = "$BASE_URL/product/test"
const val CREATE_ORDER = "$BASE_URL/orders/test"
