/*
 * Registers itself with the Application, keeps a weak reference to the resumed activity, and
 * serves one-shot observers.
 */
package dralalio.launcher.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/** Tracks the resumed activity and hands it to an observer: at once if one is resumed, else at the next resume. */
class ActivityTracker(context: Context) : Application.ActivityLifecycleCallbacks {
    private var resumed: WeakReference<Activity>? = null
    private val observers = ArrayList<(WeakReference<Activity>) -> Unit>()

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    fun observe(observer: (WeakReference<Activity>) -> Unit) {
        val current = resumed
        // A reference whose activity was collected counts as none, so the observer waits for the
        // next resume.
        if (current?.get() != null) observer(current) else observers.add(observer)
    }

    override fun onActivityResumed(activity: Activity) {
        val current = WeakReference(activity)
        resumed = current
        // The list is copied and cleared before the observers are called. Each observer runs once,
        // and one that registers during this call waits for the next resume.
        observers.toList().also { observers.clear() }.forEach { it(current) }
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared only if the paused activity is the one being tracked.
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
