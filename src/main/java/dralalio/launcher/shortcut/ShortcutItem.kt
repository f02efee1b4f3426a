package dralalio.launcher.shortcut

/** A shortcut that an app publishes, known by its id within the app. */
abstract class ShortcutItem {
    abstract val id: String
}
