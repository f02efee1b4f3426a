package dralalio.launcher.shortcut

import app.launcher.ActivityTarget
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.Database.ShortcutRow
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/** Builds the stored rows of bridge shortcuts; a new one is ranked after the others of its type. */
class ShortcutActionBuilder(private val component: AppComponent) {
    fun toShortcutRow(shortcut: SesameShortcut, target: ActivityTarget, action: ShortcutAction): ShortcutRow {
        val packageName = target.componentName.packageName
        val serial = component.users.serialNumber(target.user!!)
        val rank = component.database.shortcutDao.nextRank(ITEM_TYPE)
        return ShortcutRow(0, shortcut.id, packageName, serial, ITEM_TYPE, rank, false, shortcut.displayLabel, action.intentUri)
    }

    fun setPinned(row: ShortcutRow, pinned: Boolean) {
        row.pinned = pinned
    }

    companion object {
        /** ItemKey type of shortcuts. */
        const val ITEM_TYPE = 2
    }
}
