/*
 * Installs a one-column GridLayoutManager on the given RecyclerView and keeps the scrollbar's
 * section list in step with the adapter. Structural adapter changes, and swapping in a new
 * adapter, call publishSections, which scans the ItemAdapter's items and posts each labelled
 * section's first position to the component's scrollbar view model. The ScrollbarModel callback
 * sets the span count from the model's columns and rebinds the handle. When the handle picks a
 * section, the list scrolls to it using the offset that updateLayout stored. release removes the
 * observer and the handle hook.
 */
package common

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ItemAdapter
import app.launcher.ItemBinder
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarEntry
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarModel
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.ui.FabController

/**
 * Lays the home list out on the window's grid (icon cells side by side, other rows full width),
 * publishes its sections to the scrollbar view model and scrolls to the section the handle picks.
 */
class ScrollController(
    private val component: AppComponent,
    private val recyclerView: RecyclerView,
    scrollView: ScrollbarView,
    private val handle: ScrollbarHandle,
    fabController: FabController
) {
    /**
     * Read by canScrollVertically; false makes the layout manager refuse vertical scrolling.
     */
    private var scrollEnabled = true
    /**
     * Pixels below the list's top where a picked section's first row is placed; 0 until
     * updateLayout runs.
     */
    private var topOffset = 0
    /**
     * Inserts, removals, moves and full changes republish the whole section list; item-range
     * change events are not overridden, so content-only updates leave the sections as they are.
     */
    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = publishSections()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = publishSections()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = publishSections()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = publishSections()
    }
    private val layoutManager = object : GridLayoutManager(recyclerView.context, 1) {
        override fun canScrollVertically() = scrollEnabled && super.canScrollVertically()

        // RecyclerView calls this when its adapter is swapped, so the observer follows the current
        // adapter and sections are published right away.
        override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
            oldAdapter?.unregisterAdapterDataObserver(observer)
            newAdapter?.registerAdapterDataObserver(observer)
            publishSections()
        }
    }
    /**
     * With model.columns = 5, five icon cells share a grid row, and every other row spans all 5.
     */
    private val scrollbarModel = ScrollbarModel { model ->
        layoutManager.spanCount = model.columns
        handle.bind(model)
    }

    init {
        // An ICON_CELL view type gets one span and anything else gets the full spanCount,
        // including when no adapter is set, because null never equals ICON_CELL.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) =
                if (recyclerView.adapter?.getItemViewType(position) == ICON_CELL) 1 else layoutManager.spanCount
        }
        recyclerView.layoutManager = layoutManager
        // The handle reports a list position; with topOffset 120, picking position 42 places row
        // 42 at 120 pixels below the list's top.
        handle.onSection = { layoutManager.scrollToPositionWithOffset(it, topOffset) }
    }

    fun getScrollbarModel() = scrollbarModel

    /**
     * stopScroll halts a fling that is already running, which the canScrollVertically check alone
     * would not stop.
     */
    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
        if (!enabled) recyclerView.stopScroll()
    }

    /** The list's visible band: a section picked on the handle lands just below [top]. */
    fun updateLayout(top: Int, bottom: Int) {
        // Only later section jumps use this offset; rows already laid out do not move.
        topOffset = top
    }

    /**
     * smoothScrollToPosition animates through the rows in between, while scrollToPosition jumps
     * straight there.
     */
    fun scrollToTop(animate: Boolean) {
        if (animate) recyclerView.smoothScrollToPosition(0) else recyclerView.scrollToPosition(0)
    }

    /**
     * Unhooks the observer from whichever adapter is set now and clears the handle's callback, so
     * neither calls back into this controller afterwards.
     */
    fun release() {
        recyclerView.adapter?.unregisterAdapterDataObserver(observer)
        handle.onSection = null
    }

    /** The first row of each section, in list order. */
    private fun publishSections() {
        // Only an ItemAdapter's items are read; with any other adapter, or none, the view model
        // keeps its previous sections.
        val items = (recyclerView.adapter as? ItemAdapter)?.items ?: return
        val sections = ArrayList<ScrollbarEntry.Item>()
        items.forEachIndexed { position, item ->
            val section = (item as? ItemBinder)?.scrollbarState ?: return@forEachIndexed
            // Keeps the first position of each section with a non-empty label: rows in sections A,
            // A, B, A publish A at 0 and B at 2.
            if (section.label.isNotEmpty() && sections.none { it.section == section }) sections.add(ScrollbarEntry.Item(section, position))
        }
        // Each publish replaces the whole list, so observers always receive the full set of
        // sections.
        component.getScrollbarViewModel().getItems().value = sections
    }

    companion object {
        /** ItemAdapter's view type of a grid icon cell. */
        private const val ICON_CELL = 15
    }
}
