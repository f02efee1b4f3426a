package dralalio.launcher.shortcut

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Process
import android.view.View
import app.launcher.ItemInfo
import app.launcher.ItemKey
import app.launcher.LaunchSource
import app.launcher.PackageUserFilter
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.savesystem.Database
import dralalio.launcher.scrollbar.ScrollbarSettings

/** A stored pinned shortcut, shown on the list as a shortcut item keyed by its row id. */
class PinnedShortcut(
    @get:JvmName("getComponent") val context: AppComponent,
    row: Database.ShortcutRow
) : ItemInfo(context, PackageUserFilter(context, row.packageName, context.users.userFor(row.userSerial) ?: Process.myUserHandle()),
    ItemKey(row.id, row.itemType)) {
    /** The row's id, type and rank; the rank follows the stored one when others are unpinned. */
    class Key(val shortcutId: Int, val itemType: Int, var rank: Int)

    val itemType = row.itemType
    val shortcutId = Key(row.id, row.itemType, row.rank)
    private val data = row.data

    init {
        val title = row.title.orEmpty()
        bind(row.id, title, row.packageName, null, 0, ScrollbarSettings.defaultSettings(), 0, 0)
    }

    override fun isShortcut() = true

    /** The item menu's remove unpins the shortcut. */
    override fun canBeDeleted() = true

    override fun onUnbind(from: LauncherActivity) {
        context.shortcutManager.setPinned(this, false)
    }

    override fun getDefaultIcon(): Drawable? = getPackageUser().run {
        context.launcherAppsCallback.getActivityList(packageName, user).firstOrNull()?.getBadgedIcon(0)
    }

    override fun performOpen(from: LauncherActivity, view: View?, source: LaunchSource?, options: Bundle?) {
        from.startActivity(Intent.parseUri(data, 0), options)
        context.database.usageDao.insert(getItemKey(), System.currentTimeMillis())
    }
}
