package dralalio.launcher.shortcut

import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import app.launcher.LauncherAppsCallback
import dralalio.launcher.core.LauncherHost

/** A shortcut the system reports through LauncherApps. */
class ShortcutInfoItem(
    private val host: LauncherHost,
    private val callback: LauncherAppsCallback,
    val info: ShortcutInfo
) : ShortcutItem() {
    override val id: String get() = info.id

    fun start(sourceBounds: Rect?, options: Bundle?): Boolean =
        callback.startShortcut(info.`package`, info.id, sourceBounds, options, info.userHandle)

    fun loadIcon(): Drawable? = callback.getShortcutIcon(info, host.iconManager.iconDensity)
}
