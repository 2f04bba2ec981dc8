/*
 * Holds per-app settings. Every field has a default, so a LocalConfig() left unfilled has empty
 * strings, a default AppAuth and currency "USD".
 */
package com.lorvanor.sdk

data class LocalConfig(
    val id: String = "",
    val key: String = "",
    val currency: String = "USD",
    val appauth: AppAuth = AppAuth(),
    val googleClientID: String = "",
    val lineId: String = "",
    val appsflyerDevKey: String = "",
    val naverLoungeId: String = "",
    val naverClientId: String = "",
    val naverClientSecret: String = "",
    val oneStorePublicKey: String = ""
)
