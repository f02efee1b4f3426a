package dralalio.launcher.ui

import android.util.Log
import app.launcher.LoggingSetup

/** Usage events, written to the app's log. */
class Tracker {
    fun track(event: String) = LoggingSetup.log(Log.INFO, null, event)
}
