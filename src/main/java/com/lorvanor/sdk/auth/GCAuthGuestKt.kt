package com.lorvanor.sdk.auth

/** 游客方式登录 API 地址 */
const val LOGIN_GUEST = "/v1/auth/login/guest"
