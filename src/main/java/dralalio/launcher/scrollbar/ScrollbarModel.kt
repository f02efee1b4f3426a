package dralalio.launcher.scrollbar

/** The scrollbar's sections, whether it may show, the grid, and the band of the screen it uses. */
class ScrollbarModel(private val onChanged: (ScrollbarModel) -> Unit) {
    var sections: List<ScrollbarEntry.Item> = emptyList()
        private set
    var isAllowed = false
        private set
    var columns = 1
        private set
    var top = 0
        private set
    var bottom = 0
        private set

    val isVisible get() = isAllowed && sections.size > 1

    fun setItems(items: List<ScrollbarEntry.Item>) {
        sections = items
        onChanged(this)
    }

    fun setAllowed(allowed: Boolean) {
        isAllowed = allowed
        onChanged(this)
    }

    fun setLayout(columns: Int, rows: Int) {
        this.columns = columns
        onChanged(this)
    }

    fun setBounds(top: Int, bottom: Int) {
        this.top = top
        this.bottom = bottom
        onChanged(this)
    }
}

/** A scrollbar section and the list position it starts at. */
class ScrollbarEntry {
    data class Item(val section: ScrollbarSettings, val position: Int)
}
