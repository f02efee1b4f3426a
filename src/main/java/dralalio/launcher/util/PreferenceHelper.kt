package dralalio.launcher.util

import android.content.Context
import dralalio.launcher.core.LauncherApplication

object PreferenceHelper {
    fun <T> fastLazy(init: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, init)

    /** Rebuilds what is derived from the written preferences and refreshes the screen. */
    fun notifyChanged(context: Context) {
        val component = LauncherApplication.getOrCreateComponent(context)
        component.fontManager.reloadFontSet()
        component.ioDispatcher.getTarget().refresh()
    }
}
