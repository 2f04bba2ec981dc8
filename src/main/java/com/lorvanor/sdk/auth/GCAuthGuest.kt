/*
 * Logs in as a guest by asking GCAuth for a GUID JSON body and posting it to the guest login path
 * through GCAuth.login. With no GUID it fails at once with GUIDIsNull. Success and failure are
 * each reported as an event before the caller is told.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError

/** 游客方式登录 API 地址 */
const val LOGIN_GUEST = "/v1/auth/login/guest"

object GCAuthGuest {

    const val AUTH_TYPE = "guest"

    /**
     * 使用游客方式登录
     * @param listener 请求监听
     */
    fun login(listener: GCLoginListener) {
        //Event: Call Login
        GCCore.event?.callLogin()
        val jsonStr = GCAuth.guidJson()
        if (jsonStr == null) {
            listener.failed(
                Errors(GCError.GUIDIsNull)
            )
            return
        }

        GCAuth.login(LOGIN_GUEST, jsonStr, object : LoginListener {
            override fun success(token: Token) {
                // The login type is stored before any event or caller callback runs.
                GCAuth.setLoginType(AUTH_TYPE)
                val bundle = hashMapOf("gc_login_type" to AUTH_TYPE, "gc_uuid" to GCAuth.uuid)
                GCCore.event?.loginSuccess(bundle)
                listener.success(token, AUTH_TYPE)
            }

            override fun failed(err: Errors) {
                val bundle = hashMapOf(
                    "gc_login_type" to AUTH_TYPE,
                    "gc_login_err" to err.message
                )
                GCCore.event?.loginFailed(bundle)
                listener.failed(err)
            }
        })
    }

}
