/*
 * Stand-in for the game's tracking module (not served here): it records each event with the
 * device uuid given at init, in a list a test can read, and prints the event name and params.
 */
package com.lorvanor.track

import android.app.Activity
import java.util.Collections

object GCTrack {
    data class Event(val deviceUuid: String, val eventType: String, val params: Map<String, Any>)

    /** Every event logged, oldest first. */
    val events: MutableList<Event> = Collections.synchronizedList(ArrayList())

    @Volatile
    var deviceUuid: String = ""
        private set

    fun init(activity: Activity, deviceUuid: String) {
        this.deviceUuid = deviceUuid
        println("GCTrack init ${activity.packageName} device=$deviceUuid")
    }

    fun addLog(params: HashMap<String, Any>, eventType: String) {
        // The caller refills one map for every event, so a copy is kept.
        val event = Event(deviceUuid, eventType, HashMap(params))
        events.add(event)
        println("GCTrack event $eventType ${event.params} device=${event.deviceUuid}")
    }
}
