/*
 * Keeps notifications in per-owner groups and records a history entry for each one removed. Each
 * add, remove and clear ends by reporting every touched group to the callback. A group leaves the
 * list once it is empty.
 */
package dralalio.launcher.notification

import app.launcher.PackageUserFilter

/** The shown notifications, grouped by package and user, plus the history of removed ones. */
class NotificationStore {
    interface Listener {
        fun onGroupChanged(group: Group)
    }

    class Group(val key: PackageUserFilter) {
        val items = ArrayList<NotificationItem>()
    }

    var callback: Listener? = null
    val groups = ArrayList<Group>()
    val history = ArrayList<NotificationHistoryEntry>()

    fun findGroup(filter: PackageUserFilter): Group? = groups.find { it.key == filter }

    fun add(item: NotificationItem) {
        val group = findGroup(item.owner()) ?: Group(item.owner()).also { groups.add(it) }
        // A repost or rebuilt copy of a key replaces the item it equals.
        group.items.remove(item)
        // Kept in isNewerThan order.
        val position = group.items.indexOfFirst { item.isNewerThan(it) }
        // When no older item is found, the new one goes last. For example, with items [A, B] and
        // the new item newer than B but not A, it goes in at index 1.
        group.items.add(if (position < 0) group.items.size else position, item)
        callback?.onGroupChanged(group)
    }

    fun remove(item: NotificationItem) {
        val group = findGroup(item.owner()) ?: return
        // An item missing from its group is ignored, so a repeated removal adds no history entry
        // and no callback.
        if (!group.items.remove(item)) return
        val content = item.getContent()
        history.add(NotificationHistoryEntry(
            (content.subtitle() ?: content.title() ?: "").toString(), item.owner().packageName(),
            System.currentTimeMillis(), content.text().toString()))
        if (group.items.isEmpty()) groups.remove(group)
        callback?.onGroupChanged(group)
    }

    fun clear() {
        val removed = ArrayList(groups)
        groups.clear()
        // Clearing writes no history. Each former group is emptied and then reported.
        removed.forEach { it.items.clear(); callback?.onGroupChanged(it) }
    }
}

class NotificationHistoryEntry(val title: String, val packageName: String, val time: Long, val text: String)
