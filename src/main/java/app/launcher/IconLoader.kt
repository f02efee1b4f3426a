package app.launcher

import dralalio.launcher.core.Launcher
import dralalio.launcher.icon.IconPack
import dralalio.launcher.icon.IconPackOption
import dralalio.launcher.icon.IconResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lists an icon pack's icons, kept in the icon manager's cache while that pack is the chosen one. */
class IconLoader(private val launcher: Launcher) {
    suspend fun loadIcons(pack: IconPack): List<IconResource> {
        val info = IconPackOption(pack.packageName, null)
        return launcher.iconManager.getCachedIconsFor(info)
            ?: withContext(Dispatchers.IO) { pack.listIcons() }.also { launcher.iconManager.setCachedIcons(info, it) }
    }
}
