/*
 * Logs in using the device's identity: it fires the login event, builds device JSON and hands it
 * to GCAuth.login. On success it stores "device" as the login type before firing the success event
 * and calling the listener.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError

const val LOGIN_DEVICE = "/v1/auth/login/device"

object GCAuthDevice {

    const val AUTH_TYPE = "device"

    fun login(listener: GCLoginListener) {

        GCCore.event?.callLogin()

        // Without device JSON no request is sent and the listener fails at once with DeviceIsNull;
        // the loginFailed event is not fired on this path.
        val device = GCAuth.deviceJson() ?: return listener.failed(Errors(GCError.DeviceIsNull))

        GCAuth.login(LOGIN_DEVICE, device, object : LoginListener {
            override fun success(token: Token) {
                GCAuth.setLoginType(AUTH_TYPE)
                GCCore.event?.loginSuccess(hashMapOf(
                    Pair("gc_login_type", AUTH_TYPE),
                    Pair("gc_uuid", GCAuth.uuid)
                ))
                listener.success(token, AUTH_TYPE)
            }

            override fun failed(err: Errors) {
                GCCore.event?.loginFailed(hashMapOf(
                    Pair("gc_login_type", AUTH_TYPE),
                    Pair("gc_login_err", err.message)
                ))
                listener.failed(err)
            }
        })
    }
}
