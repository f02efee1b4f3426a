package dralalio.launcher.core

/** The kind of a list row. */
enum class ItemType { APP, SHORTCUT }
