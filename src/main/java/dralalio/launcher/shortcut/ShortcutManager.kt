package dralalio.launcher.shortcut

import app.launcher.ActivityTarget
import app.launcher.updateShortcuts
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/** Pins bridge shortcuts and changes the pinned state of stored ones, on the component's scope. */
class ShortcutManager(val context: AppComponent) {
    val removalHelper = RemovalHelper()

    init {
        // The stored pins are listed from the start.
        context.launch {
            val rows = withContext(Dispatchers.IO) { context.database.shortcutDao.getPinned(ShortcutActionBuilder.ITEM_TYPE) }
            context.updateShortcuts(rows.map { PinnedShortcut(context, it) }, emptyList())
        }
    }

    fun pin(shortcut: SesameShortcut, target: ActivityTarget, action: ShortcutAction) =
        context.launch { PinSesameShortcutCoroutine(this@ShortcutManager, shortcut, target, action)() }

    fun setPinned(shortcut: PinnedShortcut, pinned: Boolean) =
        context.launch { ChangePinnedStateCoroutine(this@ShortcutManager, shortcut, pinned)() }

    class RemovalHelper {
        /** After an unpin the stored ranks of [itemType] close up; the listed shortcuts take the same ranks. */
        fun removeRankedItems(itemType: Int, context: AppComponent, pinned: Boolean) {
            if (pinned) return
            context.workspace.shortcuts.filterIsInstance<PinnedShortcut>().filter { it.itemType == itemType }
                .sortedBy { it.shortcutId.rank }.forEachIndexed { rank, shortcut -> shortcut.shortcutId.rank = rank }
        }
    }
}
