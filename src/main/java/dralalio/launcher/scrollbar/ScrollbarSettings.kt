package dralalio.launcher.scrollbar

/** An item's section in the list and on the scrollbar, e.g. its first letter. */
data class ScrollbarSettings(val label: String) : Comparable<ScrollbarSettings> {
    override fun compareTo(other: ScrollbarSettings) = label.compareTo(other.label)

    companion object {
        fun defaultSettings() = ScrollbarSettings("")
    }
}
