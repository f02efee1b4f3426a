package dralalio.launcher.core

object LauncherState {
    /** Marks every icon of the model stale, so the next bind loads it again. */
    fun onIconChanged(launcher: Launcher) {
        launcher.workspace.items.forEach { it?.setIconReady(false) }
        launcher.workspace.shortcuts.forEach { it.setIconReady(false) }
    }
}
