/*
 * Reloads the icon pack on the IO dispatcher when asked, then marks each chosen item's icon not
 * ready and starts its async load. Finally it rebinds the current screen's items.
 */
package common

import app.launcher.ItemInfo
import dralalio.launcher.core.Launcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reloads the icons of the app model; [reloadPack] builds the chosen icon pack again first. */
class IconsLoader(private val launcher: Launcher, private val mode: Mode, private val reloadPack: Boolean = true) {
    enum class Mode { ALL_ICONS, APP_ICONS_WITHOUT_LAUNCHER_ICON }

    suspend fun execute() {
        if (reloadPack) withContext(Dispatchers.IO) { launcher.iconManager.loadIconPack() }
        val workspace = launcher.workspace
        val items: List<ItemInfo> = when (mode) {
            Mode.ALL_ICONS -> workspace.items.filterNotNull() + workspace.shortcuts
            // Covers drawer apps only, skipping shortcuts and this launcher's own package.
            Mode.APP_ICONS_WITHOUT_LAUNCHER_ICON ->
                workspace.items.filterNotNull().filter { it.getPackageUser().packageName != launcher.context.packageName }
        }
        for (item in items) {
            item.setIconReady(false)
            item.loadIconAsync()
        }
        launcher.screenHost.run { updateItems(currentScreen.itemList, true) }
    }
}
