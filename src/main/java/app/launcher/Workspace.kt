package app.launcher

import dralalio.launcher.core.LauncherHost

/** The loaded items: drawer apps indexed by their key id (type 0), and the shortcuts. */
class Workspace {
    var items: List<ItemInfo?> = emptyList()
    var shortcuts: List<ItemInfo> = emptyList()
}

/** The apps the user hid, kept by package and user under HIDDEN_APPS; their shortcuts go with them. */
class Blacklist(private val host: LauncherHost) {
    class Keys(val ids: Set<ItemKey>)

    private fun hidden(): Set<String> = host.preferences.getStringSet(HIDDEN_APPS, emptySet())!!

    val hiddenApps: List<ItemInfo> get() = hidden().let { keys -> host.workspace.items.filterNotNull().filter { it.getCacheKey() in keys } }
    val apps get() = Keys(hiddenApps.mapTo(HashSet()) { it.getItemKey() })
    val shortcuts get() = hidden().let { keys -> Keys(host.workspace.shortcuts.filter { it.getCacheKey() in keys }.mapTo(HashSet()) { it.getItemKey() }) }

    fun setHidden(item: ItemInfo, hide: Boolean) {
        val keys = if (hide) hidden() + item.getCacheKey() else hidden() - item.getCacheKey()
        host.preferences.edit().putStringSet(HIDDEN_APPS, keys).apply()
        host.screenHost.currentScreen.onRefresh()
    }

    companion object {
        const val HIDDEN_APPS = "dralalio.launcher.key.HIDDEN_APPS"
    }
}

class LauncherModel(private val host: LauncherHost) {
    val blacklist = Blacklist(host)

    /** The apps not hidden, in the list's order. */
    fun visibleApps(): List<ItemInfo> {
        val hidden = blacklist.apps.ids
        return host.workspace.items.filterNotNull().filter { it.getItemKey() !in hidden }.sortedWith(ItemInfo.getComparator(host))
    }
}
