/*
 * Registers itself for the minute-tick, time and time-zone broadcasts only while it has listeners,
 * and passes each broadcast on with the current time in milliseconds.
 */
package app.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import dralalio.launcher.core.AppServices

/** Tells its listeners the time on each minute tick and on clock changes, while any is registered. */
class TimeTickReceiver(services: AppServices) : BroadcastReceiver() {
    private val context = services.context
    private val listeners = ArrayList<IoDispatcher.TimeListener>()

    fun addListener(listener: IoDispatcher.TimeListener) {
        // Registers only when the first listener arrives.
        if (listeners.isEmpty()) {
            val filter = IntentFilter(Intent.ACTION_TIME_TICK)
            filter.addAction(Intent.ACTION_TIME_CHANGED)
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
            context.registerReceiver(this, filter)
        }
        listeners.add(listener)
    }

    fun removeListener(listener: IoDispatcher.TimeListener) {
        // Unregisters only when the removed listener was present and was the last one.
        if (listeners.remove(listener) && listeners.isEmpty()) context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val now = System.currentTimeMillis()
        // Iterates over a copy, so a listener may remove itself inside its callback.
        listeners.toList().forEach { it.onTimeChanged(now) }
    }
}
