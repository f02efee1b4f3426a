/*
 * Wraps an ActivityInfo resolved through the PackageManager as a "create shortcut" list entry. It
 * is always tied to the current process's user, since the constructor passes
 * Process.myUserHandle() rather than a profile. Label and icon load through the given
 * PackageManager, and the icon then passes through the icon cache. Opening it directly throws, as
 * for ActivityShortcut.
 */
package dralalio.launcher.shortcut.config

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Process
import android.view.View
import app.launcher.ItemKey
import app.launcher.LaunchSource
import app.launcher.PackageUserFilter
import app.launcher.ShortcutEntry
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.icon.IconCache
import dralalio.launcher.icon.loadIcon
import dralalio.launcher.scrollbar.ScrollbarSettings
import dralalio.launcher.shortcut.ShortcutActionBuilder

/** A "create shortcut" activity resolved through the PackageManager, for the current user only. */
class ResolvedShortcut(
    host: LauncherHost,
    private val info: ActivityInfo,
    private val pm: PackageManager,
    index: Int,
    private val icons: IconCache
) : ShortcutEntry(host, PackageUserFilter(host, info.packageName, Process.myUserHandle()), ItemKey(index, ShortcutActionBuilder.ITEM_TYPE)) {
    init {
        // Label loaded through the PackageManager; the index becomes the id, with a blank package
        // field and the default section.
        bind(index, info.loadLabel(pm).toString(), "", null, 0, ScrollbarSettings.defaultSettings(), 1, 1)
    }

    /**
     * The PackageManager's icon for the activity, handed to the cache with the package user's
     * icon.
     */
    override fun getDefaultIcon(): Drawable? = icons.loadIcon(info.loadIcon(pm), getPackageUser().icon)

    override fun performOpen(from: LauncherActivity, view: View?, source: LaunchSource?, options: Bundle?) {
        // Always throws; the entry has no launch of its own.
        throw UnsupportedOperationException()
    }
}
