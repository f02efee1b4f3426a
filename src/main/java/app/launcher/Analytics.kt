/*
 * Sends a named event to the tracker held by the application's component.
 */
package app.launcher

import android.content.Context
import dralalio.launcher.core.LauncherApplication

object Analytics {
    fun logEvent(context: Context, name: String) = LauncherApplication.getOrCreateComponent(context).getTracker().track(name)
}
