/*
 * Wraps a LauncherActivityInfo as a list entry for a "create shortcut" activity. The constructor
 * keys it by its list index under the shortcut item type and binds its label with the default
 * scrollbar section. Its icon comes from the icon cache, and opening it directly throws.
 */
package dralalio.launcher.shortcut.config

import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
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

/** A "create shortcut" activity listed by LauncherApps; [index] is its place in the list. */
class ActivityShortcut(
    host: LauncherHost,
    private val info: LauncherActivityInfo,
    index: Int,
    private val icons: IconCache
) : ShortcutEntry(host, PackageUserFilter(host, info.componentName.packageName, info.user), ItemKey(index, ShortcutActionBuilder.ITEM_TYPE)) {
    init {
        // The list index doubles as the bound id; the package field is blank and the section is
        // the default one with an empty label.
        bind(index, info.label.toString(), "", null, 0, ScrollbarSettings.defaultSettings(), 1, 1)
    }

    /**
     * The activity's icon at the default density (0), passed to the cache together with the
     * package user's icon.
     */
    override fun getDefaultIcon(): Drawable? = icons.loadIcon(info.getIcon(0), getPackageUser().icon)

    override fun performOpen(from: LauncherActivity, view: View?, source: LaunchSource?, options: Bundle?) {
        // Opening the entry directly isn't supported and always throws.
        throw UnsupportedOperationException()
    }
}
