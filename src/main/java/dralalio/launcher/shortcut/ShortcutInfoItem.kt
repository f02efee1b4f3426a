package dralalio.launcher.shortcut

import android.content.pm.ShortcutInfo
import app.launcher.LauncherAppsCallback
import dralalio.launcher.core.LauncherHost

/** A shortcut the system reports through LauncherApps. */
class ShortcutInfoItem(host: LauncherHost, callback: LauncherAppsCallback, val info: ShortcutInfo) : ShortcutItem() {
    override val id: String get() = info.id
}
