package dralalio.launcher.icon

/** An [IconKey] identified by an explicit name. */
class CustomIconKey(private val name: String) : IconKey() {
    /**
     * The name is returned exactly as passed to the constructor, unchanged.
     */
    override fun getName(): String = name
}
