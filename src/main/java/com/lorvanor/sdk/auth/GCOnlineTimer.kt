/*
 * Sends an online heartbeat while the app is in the foreground. The process lifecycle observer
 * calls add on resume and remove on pause. add fetches the time left through getTimeLeft, and set
 * replaces the Timer with one that ticks every 55 seconds: each tick calls DataUpload.online,
 * lowers timeLeft by the period and passes it to listener.update. Once timeLeft is zero or less, a
 * tick calls add to fetch again. timer and timeLeft are shared between the caller and the Timer's
 * thread.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.lorvanor.sdk.Errors
import java.util.Timer
import java.util.TimerTask

object GCOnlineTimer {
    private const val TAG = "GCLoginTimer"

    /**
     * Starts as a listener that only logs; assign a new one to receive updates and failures.
     */
    var listener: GCOnlineTimerListener

    private var timeLeft: Long = 0

    /**
     * Seconds between ticks: multiplied by 1000 for the Timer, and subtracted directly from
     * timeLeft.
     */
    private val period: Long = 55
    private var timer: Timer

    init {
        timer = Timer()

        listener = object: GCOnlineTimerListener{
            override fun update(timeLeft: Long) {
                Log.i(TAG, "update: ${timeLeft}")
            }

            override fun failed(err: Errors) {
                Log.e(TAG, "failed: ${err}")
            }

        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                Log.i("GCOnlineTimer", "onResume")
                add()
            }

            override fun onPause(owner: LifecycleOwner) {
                Log.i("GCOnlineTimer", "onPause")
                remove()
            }
        })
    }

    fun add() {
        Log.i(TAG, "update")

        getTimeLeft(object: GCGetTimeLeftListener{
            // An answer that comes after the app went to the background starts no timer; the next
            // resume fetches again.
            override fun success(timeLeft: Long) {
                if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    set(timeLeft)
                }
            }

            override fun failed(err: Errors) {
                Log.e(TAG, "error: ${err}")
                // A failed fetch stops the heartbeat until the next resume calls add.
                remove()
                listener.failed(err)
            }

        })
    }

    fun remove() {
        Log.i(TAG, "remove")
        timer.cancel()
    }

    private fun set(time: Long) {
        Log.i(TAG, "set: ${time}")

        timeLeft = time

        timer.cancel()
        // A cancelled java.util.Timer cannot schedule again, so each set needs a new one.
        timer = Timer()
        // The first tick fires at once, then every 55 s. From 120: 65, then 10, then -45, and the
        // fourth tick refetches. With no time left, the first tick waits a period before it refetches.
        timer.schedule(object : TimerTask() {
            override fun run() {
                Log.i(TAG, "timeLeft: ${timeLeft}")

                if (timeLeft <= 0) {
                    add()
                } else {
                    DataUpload.online()
                    timeLeft -= period
                    listener.update(timeLeft)
                }
            }
        }, if (time > 0) 0 else period * 1000, period * 1000)
    }

}
