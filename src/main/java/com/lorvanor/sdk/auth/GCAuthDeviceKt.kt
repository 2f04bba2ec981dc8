package com.lorvanor.sdk.auth

/**
 * Endpoint path for device login, passed to GCAuth.login by GCAuthDevice.
 */
const val LOGIN_DEVICE = "/v1/auth/login/device"
