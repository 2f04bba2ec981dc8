package com.lorvanor.sdk

/**
 * The part of the IP lookup answer that PhoneInfoUtils reads.
 */
data class CountryRequest(
    val countryCode: String
)
