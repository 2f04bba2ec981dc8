/*
 * Sends a ChineseNumber as JSON to the id_number path after refreshToken supplies the request
 * headers. Token failures and HTTP failures both reach listener.failed.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Http

const val UPLOAD_ID_NUMBER = "/v1/auth/user/id_number"
const val GET_TIME_LEFT = "/v1/auth/user/time_left"

fun GCAuth.uploadIDNumber(chineseNumber: ChineseNumber, listener: GCUploadListener) {
    refreshToken({ token ->
        Http.postAPIAsync(UPLOAD_ID_NUMBER, chineseNumber.toJson(), token.toHeader(),
            { listener.success() },
            { listener.failed(it) })
    }, { err -> listener.failed(err) })
}
