package dralalio.launcher.ui

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** The activity editing a Locale/Tasker plug-in setting, held until it is destroyed. */
class LocaleReceiver {
    var activity: Activity? = null
        private set

    fun register(activity: ComponentActivity) {
        this.activity = activity
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && this.activity === activity) this.activity = null
        })
    }
}
