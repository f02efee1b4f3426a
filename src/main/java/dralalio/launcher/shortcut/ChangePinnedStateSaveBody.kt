/*
 * Saves a pin-state change for the outer coroutine's shortcut and returns a ShortcutList recording
 * it. Pinning rewrites the stored row, while unpinning adjusts ranks, deletes the row and reports
 * the removal.
 */
package dralalio.launcher.shortcut

import app.launcher.AppLogger
import app.launcher.ShortcutList

internal class ChangePinnedStateSaveBody(
    private val outer: ChangePinnedStateCoroutine
) {
    operator fun invoke(): ShortcutList = ShortcutList(outer.manager.context).also { result ->
        val dao = outer.manager.context.database.shortcutDao
        val builder = ShortcutActionBuilder(outer.manager.context)

        // Any exception is logged and swallowed, so the caller still gets the list, either empty
        // or partly filled.
        try {
            if (outer.pinned) {
                // If no row matches the id, nothing is written and the list stays empty.
                dao.getById(outer.shortcut.shortcutId.shortcutId)?.also { item ->
                    builder.setPinned(item, outer.pinned)
                    dao.insertOrReplace(item)
                    dao.getRankedItems(item)
                    result.add(outer.shortcut)
                }
            } else {
                val ranked = outer.shortcut.shortcutId
                outer.manager.context.database.also { db ->
                    db.rankDao.updateRank(ranked.shortcutId, ranked.itemType)
                    db.itemDao.updateAll(ranked.rank, 1)
                }
                dao.deleteById(ranked.shortcutId)
                // The removal is recorded in the returned list rather than as an added entry.
                result.onRemoved(ranked)
            }
        } catch (ex: Exception) {
            AppLogger.e(ex)
        }
    }
}
