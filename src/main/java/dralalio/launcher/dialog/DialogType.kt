package dralalio.launcher.dialog

/** Tags the kind of container dialogs are shown on. */
enum class DialogType { HOME, SETTINGS }
