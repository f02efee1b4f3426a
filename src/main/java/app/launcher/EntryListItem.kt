/*
 * Adapts a ShortcutEntry to a list item, taking its id and scrollbar state from the entry by
 * default. bindItem runs the base binding before notifying the entry, and bindViewHolder fills the
 * title and starts an asynchronous image load.
 */
package app.launcher

import android.view.View
import dralalio.launcher.core.ItemType
import dralalio.launcher.scrollbar.ScrollbarSettings

class EntryListItem(
        type: ItemType,
        offset: Int = 0,
        override val dataSource: ShortcutEntry,
        itemId: Long = ListItemIds.idFor(dataSource),
        override val scrollbarState: ScrollbarSettings = dataSource.getGroup()
) : BaseItem(type, offset, itemId), ItemBinder {
    override var viewType: Int = 4
        protected set

    override fun bindItem(viewHolder: ItemAdapter.ViewHolder, view: View) {
        super.bindItem(viewHolder, view)
        dataSource.onItemBound(trace, view, this)
    }

    override fun bindViewHolder(viewHolder: ItemAdapter.ViewHolder) {
        // Any other holder type throws IllegalArgumentException.
        require(viewHolder is EntryViewHolder)
        // Display flag 2 leaves the label empty
        viewHolder.titleView.text = if ((displayFlags and 2) == 2) "" else dataSource.getTitleText()
        dataSource.setImageAsync(viewHolder)
    }

    override fun toString(): String {
        return "BBPvwTSzdfsHSH0(JBPvwTSzdfs=$dataSource)"
    }
}
