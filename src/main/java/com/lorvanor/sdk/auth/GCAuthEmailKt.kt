package com.lorvanor.sdk.auth

/** 登录 API 地址 */
const val LOGIN_EMAIL = "/v1/auth/login/email"

/** 请求验证码地址 */
const val EMAIL_CODE = "/v1/auth/email/code"

/** 注册 API 地址 */
const val EMAIL_SIGNUP = "/v1/auth/signup/email"

/** 绑定 API 地址 */
const val BIND_EMAIL = "/v1/auth/link/email"

/** 解绑 API 地址 */
const val UNBIND_EMAIL = "/v1/auth/link/email"

/** 编辑邮箱密码 API 地址 */
const val EDIT_PWD = "/v1/auth/email/passwd"
