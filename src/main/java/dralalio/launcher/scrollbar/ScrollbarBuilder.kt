package dralalio.launcher.scrollbar

import app.launcher.ItemBinder
import app.launcher.LauncherItem
import dralalio.launcher.core.Launcher

/** Collects list rows; [sections] holds the scrollbar sections of the rows, in order. */
class ScrollbarBuilder(launcher: Launcher, capacity: Int) {
    private val items = ArrayList<LauncherItem>(capacity + 2)
    val sections: List<ScrollbarSettings> get() = items.mapNotNull { (it as? ItemBinder)?.scrollbarState }.distinct()

    fun add(item: LauncherItem) {
        items.add(item)
    }

    fun build(): List<LauncherItem> = items
}
