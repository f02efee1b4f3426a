package dralalio.launcher.icon

/**
 * Marks an entry as having no icon, identified by a reserved name.
 */
object NoneIconKey : IconKey() {
    /**
     * A CustomIconKey built with this same string reports an identical name.
     */
    private const val NONE_NAME = "~none~"

    override fun getName(): String = NONE_NAME
}
