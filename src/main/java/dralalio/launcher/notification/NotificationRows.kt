/*
 * Shows the current notifications on the home screen as one card. Its holder is a vertical
 * RecyclerView, and each bind hands the adapter the center's current item list. The refresh policy
 * lets the card be rebound when time labels move on, without new notifications arriving.
 */
package dralalio.launcher.notification

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.launcher.BaseHomeItem
import app.launcher.HomeScreenItem
import app.launcher.ItemHolder
import app.launcher.ItemKind
import common.NotificationAdapter
import dralalio.launcher.core.HomeContext
import dralalio.launcher.core.Launcher

/** The home card that lists the shown notifications. */
class NotificationRows(home: HomeContext) : BaseHomeItem(home, VIEW_TYPE), HomeScreenItem, RefreshableItem {
    override val itemKind = ItemKind.NOTIFICATIONS
    override val priority = 0
    override val visualState = 0

    /**
     * The holder's view is a RecyclerView created here, full width and as tall as its rows.
     */
    class Holder(launcher: Launcher, parent: ViewGroup) : ItemHolder(launcher, null, RecyclerView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutManager = LinearLayoutManager(parent.context)
    }) {
        val adapter = NotificationAdapter(launcher).also { (view as RecyclerView).adapter = it }
    }

    override fun bindItem(holder: ItemHolder) = (holder as Holder).adapter.setItems(home.notifications().items)

    /**
     * A tap on the card itself does nothing.
     */
    override fun onClick(holder: ItemHolder, view: View) = Unit

    /** Rebound when a row's time label would change. */
    override fun refreshPolicy() = RefreshableItem.Policy { time -> home.notifications().items.any { it.shouldRefresh(time) } }

    companion object {
        /**
         * The view type that is passed to BaseHomeItem for this card.
         */
        const val VIEW_TYPE = 9
    }
}
