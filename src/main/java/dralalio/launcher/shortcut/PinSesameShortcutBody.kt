/*
 * Turns a Sesame shortcut into a pinned stored row and returns a ShortcutList holding the new
 * PinnedShortcut.
 */
package dralalio.launcher.shortcut

import app.launcher.AppLogger
import app.launcher.ShortcutList

internal class PinSesameShortcutBody(
    private val coroutine: PinSesameShortcutCoroutine
) {
    operator fun invoke(): ShortcutList = ShortcutList(coroutine.manager.context).also { result ->
        val manager = coroutine.manager

        val builder = ShortcutActionBuilder(manager.context)
        val dao = manager.context.database.shortcutDao

        // On any failure the error is logged and an empty list is returned.
        try {
            val item =
                builder.toShortcutRow(coroutine.shortcut, coroutine.target, coroutine.action)
            builder.setPinned(item, true)

            dao.insertOrReplace(item)
            // The generated id is read back by item type and rank after the insert, and a missing
            // id throws.
            val id = dao.findIdByKey(item.itemType, item.rank) ?: error("id is null")
            item.id = id
            val pinnedShortcut = PinnedShortcut(manager.context, item)
            result.add(pinnedShortcut)
        } catch (ex: Exception) {
            AppLogger.e(ex)
        }
    }
}
