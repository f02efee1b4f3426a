package app.launcher

import dralalio.launcher.core.AppComponent
import dralalio.launcher.shortcut.PinnedShortcut

/** The shortcuts one job pinned or removed; [commit] hands them to the list's model on the caller's thread. */
class ShortcutList(private val component: AppComponent) {
    private val added = ArrayList<PinnedShortcut>()
    private val removed = ArrayList<Int>()

    fun add(shortcut: PinnedShortcut) {
        added += shortcut
    }

    fun onRemoved(key: PinnedShortcut.Key) {
        removed += key.shortcutId
    }

    fun commit() = component.updateShortcuts(added, removed)
}
