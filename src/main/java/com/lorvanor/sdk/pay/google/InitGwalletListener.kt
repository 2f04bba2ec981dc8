/*
 * Receives the wallet's init success and writes a single info line to the log.
 */
package com.lorvanor.sdk.pay.google

import android.util.Log

/**
 * Only logs: purchases do not wait for the wallet's init.
 */
class InitGwalletListener {
    fun onSuccess() {
        Log.i("GCPayGoogle", "Gwallet init: ready")
    }
}
