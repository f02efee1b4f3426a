/*
 * Models the entries the launcher list shows and the keys that identify them. ItemKey packs its id
 * and type into one icon id, PackageUserFilter pairs a package name with a user and derives a
 * string key and a custom icon key from them, and ActivityTarget turns a filter plus a class name
 * into a component. AppItem builds its filter from a LauncherActivityInfo and binds the activity's
 * label at construction. It loads its badged icon through the icon cache, and on open it starts
 * the activity and then records a usage row stamped with the current time.
 */
package app.launcher

import dralalio.launcher.icon.loadIcon
import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import android.view.View
import common.boundsOnScreen
import dralalio.launcher.core.AppServices
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.icon.CustomIconKey
import dralalio.launcher.icon.IconKey
import dralalio.launcher.scrollbar.ScrollbarSettings
import kotlinx.coroutines.Job

/** Anything the item list shows. */
interface LauncherItem {
    fun getTitle(): CharSequence = ""
    fun getIcon(): Drawable? = null
    fun getDefaultIcon(): Drawable? = null
    fun isShortcut(): Boolean = false
    fun isIconReady(): Boolean = true
}

/** Where an open or a menu came from. */
interface LaunchSource

/** type: 0 = app-drawer index, 1 = widget, 2 = shortcut. */
data class ItemKey(val id: Int, val type: Int) {
    /**
     * Declared in the class body, so data-class equals, hashCode and copy ignore it; two keys with
     * the same id and type are equal whatever their persisted flag.
     */
    var persisted = false
        private set
    /**
     * Type sits above bit 24 and id below it: id 5 with type 2 gives (2 shl 24) or 5 = 33554437.
     * The parts stay apart only while id is between 0 and 16777215.
     */
    val iconId: Int get() = type shl 24 or id

    fun persist() {
        persisted = true
    }
}

/**
 * The no-arg form starts with an empty package and a null user until record fills them. Both
 * fields feed equals and hashCode, so a filter changed by record no longer matches the hash slot
 * it was stored under.
 */
open class PackageUserFilter() {
    var packageName: String = ""
        private set
    var user: UserHandle? = null
        private set

    constructor(services: AppServices, packageName: String, user: UserHandle) : this() {
        this.packageName = packageName
        this.user = user
    }

    /**
     * A null user prints as "null", so an unset filter keys as "#null".
     */
    val key: String get() = "$packageName#${user?.hashCode()}"
    val icon: IconKey get() = CustomIconKey(key)

    fun record(sbn: StatusBarNotification) {
        packageName = sbn.packageName
        user = sbn.user
    }

    override fun equals(other: Any?) = other is PackageUserFilter && packageName == other.packageName && user == other.user
    /**
     * Consistent with equals: equal package and user give equal hashes, and a null user adds 0.
     */
    override fun hashCode() = packageName.hashCode() * 31 + (user?.hashCode() ?: 0)
}

class ActivityTarget(val filter: PackageUserFilter, val className: String) {
    val componentName get() = ComponentName(filter.packageName, className)
    val user: UserHandle? get() = filter.user
}

interface IconView {
    fun setImageDrawable(drawable: Drawable?)
    fun setLoadedImage(drawable: Drawable?)
    fun setEmpty(job: Job)
}

typealias ShortcutEntry = ItemInfo

object ListItemIds {
    fun idFor(entry: ShortcutEntry): Long = entry.getItemId().toLong()
}

/** An installed app's launcher activity, keyed by its index in the drawer. */
class AppItem(private val host: LauncherHost, val providerInfo: LauncherActivityInfo, id: Int) :
    ItemInfo(host, PackageUserFilter(host, providerInfo.componentName.packageName, providerInfo.user), ItemKey(id, 0)) {
    /**
     * Computed once at construction from the package-user filter and the activity's class name.
     */
    val target = ActivityTarget(getPackageUser(), providerInfo.componentName.className)

    init {
        val title = providerInfo.label.toString()
        // The label serves as both titles, and its first character, uppercased, is the scrollbar
        // section letter; an empty label gives an empty letter.
        bind(id, title, title, null, 0, ScrollbarSettings(title.take(1).uppercase()), 0, 0)
    }

    /**
     * Loads the badged icon at the icon manager's density through the cache on every call, keyed
     * by the filter's custom icon key and the component.
     */
    override fun getDefaultIcon(): Drawable? = host.iconManager.let {
        it.iconCache.loadIcon(providerInfo.getBadgedIcon(it.iconDensity), getPackageUser().icon, providerInfo.componentName)
    }

    /**
     * The view's on-screen bounds go with the start request (null when there is no view); the
     * usage row is written after the start call with the item key and the time in milliseconds.
     */
    override fun performOpen(from: LauncherActivity, view: View?, source: LaunchSource?, options: Bundle?) {
        host.launcherAppsCallback.startActivity(target, view?.boundsOnScreen(), options)
        host.database.usageDao.insert(getItemKey(), System.currentTimeMillis())
    }
}
