/*
 * Declares hooks per flow: a call hook, then success and failure hooks. Login, bind and unbind
 * results carry a data map, pay results carry none, and logout has only its call hook.
 */
package com.lorvanor.sdk

/**
 * Analytics hooks the SDK reports to; the host app hands one in through GCCore.event.
 */
interface EventInterface {
    fun callLogin()
    fun loginSuccess(data: Map<String, Any>)
    fun loginFailed(data: Map<String, Any>)
    fun callBind()
    fun bindSuccess(data: Map<String, Any>)
    fun bindFailed(data: Map<String, Any>)
    fun callUnbind()
    fun unbindSuccess(data: Map<String, Any>)
    fun unbindFailed(data: Map<String, Any>)
    fun callLogout()
    fun callPay()
    fun paySuccess()
    fun payFailed()
}
