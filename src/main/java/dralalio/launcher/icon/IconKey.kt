package dralalio.launcher.icon

/**
 * Identifies an entry's icon by name. What the name means is up to the subclass.
 *
 * It is a sealed type so the set of identities is closed.
 */
sealed class IconKey {
    /**
     * CustomIconKey does not override equals, so compare keys through this name.
     */
    abstract fun getName(): String
}
