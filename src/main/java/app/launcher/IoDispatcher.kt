package app.launcher

import android.app.Activity
import android.content.Intent
import dralalio.launcher.util.ListenerList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive

/**
 * The background scope plus the hub between the current activity and the app's listeners: the
 * activity hands it its results, and listeners reach the activity through [getTarget].
 */
class IoDispatcher {
    interface TimeListener {
        fun onTimeChanged(time: Long) {}
        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
        fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean = false
    }

    inner class Target {
        /** Recreates the current activity so it picks up changed settings. */
        fun refresh() {
            activity?.recreate()
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listeners = ListenerList<TimeListener>()
    var activity: Activity? = null

    fun getScope(): CoroutineScope = scope

    fun isEnabled(): Boolean = scope.isActive

    fun getTarget() = Target()

    fun addListener(listener: TimeListener) {
        listeners.addListener(listener)
    }

    fun dispatchActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        listeners.any { it.onActivityResult(activity, requestCode, resultCode, data) }

    fun dispatchPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) =
        listeners.any { it.onPermissionResult(activity, requestCode, permission, granted) }
}
