package app.launcher

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.util.ListenerList

/** Layout figures of the stored home list, and removal requests that its listeners carry out. */
class Storage(context: Context, preferences: SharedPreferences) {
    interface Listener {
        fun onStateChanged(state: Storage)
    }

    val scrollbarWidth = context.resources.getDimensionPixelSize(R.dimen.scrollbar_width)
    var removedItem: ItemInfo? = null
        private set
    private val listeners = ListenerList<Listener>()

    fun addListener(listener: Listener) {
        listeners.addListener(listener)
    }

    fun removeItem(item: ItemInfo?) {
        removedItem = item
        listeners.forEach { it.onStateChanged(this) }
    }
}
