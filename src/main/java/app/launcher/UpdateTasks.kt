package app.launcher

import android.content.pm.LauncherActivityInfo
import android.os.UserHandle
import dralalio.launcher.core.LauncherHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Applies package changes to the model of the home list on the host's scope; the caller keeps no task. */
abstract class PackageChangeTask(protected val host: LauncherHost, updates: List<PackageUpdate>) {
    init {
        host.launch {
            updates.forEach { update -> host.users.userFor(update.serialNumber)?.let { apply(update.packageName, it) } }
            host.screenHost.currentScreen.onRefresh()
        }
    }

    protected abstract suspend fun apply(packageName: String, user: UserHandle)
}

/** An added or changed package: its activities are read again. */
class AddUpdateTask(host: LauncherHost, private val callback: LauncherAppsCallback, updates: List<PackageUpdate>) :
    PackageChangeTask(host, updates) {
    override suspend fun apply(packageName: String, user: UserHandle) = host.setPackageItems(
        packageName, user, withContext(Dispatchers.IO) { callback.getActivityList(packageName, user) })
}

/** A removed package: its items leave the list, its stored shortcuts stay. */
class RemoveHideTask(host: LauncherHost, updates: List<PackageUpdate>) : PackageChangeTask(host, updates) {
    override suspend fun apply(packageName: String, user: UserHandle) =
        host.setPackageItems(packageName, user, emptyList())
}

typealias RemoveDisableTask = RemoveHideTask

/** A deleted package: its items leave the list and its stored shortcuts are deleted. */
class RemoveDeleteTask(host: LauncherHost, updates: List<PackageUpdate>) : PackageChangeTask(host, updates) {
    override suspend fun apply(packageName: String, user: UserHandle) {
        host.setPackageItems(packageName, user, emptyList())
        val filter = PackageUserFilter(host, packageName, user)
        val ids = host.workspace.shortcuts.filter { it.getPackageUser() == filter }.map { it.getItemKey().id }
        withContext(Dispatchers.IO) { ids.forEach { host.database.shortcutDao.deleteById(it) } }
        host.updateShortcuts(emptyList(), ids)
    }
}

/** After a restore, every package's activities are matched again. */
class RestorePackagesTask(host: LauncherHost, callback: LauncherAppsCallback) {
    init {
        host.launch {
            withContext(Dispatchers.IO) { callback.activityListForUsers() }
                .groupBy { it.componentName.packageName to it.user }
                .forEach { (key, activities: List<LauncherActivityInfo>) -> host.setPackageItems(key.first, key.second, activities) }
            host.screenHost.currentScreen.onRefresh()
        }
    }
}

/**
 * Puts [activities] in place of the package's drawer items: kept components keep their ids, new ones
 * are appended, and gone ones leave empty slots. The caller refreshes the current screen once per batch.
 */
internal fun LauncherHost.setPackageItems(packageName: String, user: UserHandle, activities: List<LauncherActivityInfo>) {
    val items = workspace.items.toMutableList()
    val byComponent = activities.associateBy { it.componentName }
    items.forEachIndexed { id, item ->
        if (item is AppItem && item.target.user == user && item.target.componentName.packageName == packageName) {
            items[id] = byComponent[item.target.componentName]?.let { AppItem(this, it, id) }
        }
    }
    val present = items.mapNotNullTo(HashSet()) { (it as? AppItem)?.target?.takeIf { t -> t.user == user }?.componentName }
    activities.filter { it.componentName !in present }.forEach { items += AppItem(this, it, items.size) }
    workspace.items = items
}

/** Adds [added] to the listed shortcuts, or replaces them, and drops those with [removedIds]. */
internal fun LauncherHost.updateShortcuts(added: List<ItemInfo>, removedIds: Collection<Int>) {
    workspace.shortcuts = workspace.shortcuts.filter { it.getItemKey().id !in removedIds && it !in added } + added
    screenHost.currentScreen.onRefresh()
}
