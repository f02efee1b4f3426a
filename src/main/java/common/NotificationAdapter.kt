/*
 * Feeds a RecyclerView notification rows from a list that setItems replaces as a whole.
 * getItemViewType returns 1 for selectable items and 0 for the rest, and onCreateViewHolder
 * inflates the expanded or compact layout from that number, so a holder's class follows its item's
 * selectability. On bind, an expanded holder goes to the item's own bind with settings and dismiss
 * listeners added, and a compact holder goes to bindCompact with an AppEntry for the posting
 * package.
 */
package common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.notification.NotificationItem

/**
 * Notification rows: selectable ones expanded (texts, icons, chips, settings and dismiss), the others
 * compact. Tapping a row opens its notification.
 */
class NotificationAdapter(private val core: LauncherCore) : RecyclerView.Adapter<NotificationAdapter.BaseHolder>() {
    var items: List<NotificationItem> = emptyList()
        private set

    /**
     * Keeps the given list reference and redraws every row through notifyDataSetChanged, so no
     * per-row change animations run.
     */
    fun setItems(items: List<NotificationItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * The five shared views are looked up once, when the holder is built; a layout that lacks one
     * of these ids fails here, not at bind time.
     */
    open class BaseHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val header: TextView = view.findViewById(R.id.notification_header)
        private val title: TextView = view.findViewById(R.id.notification_title)
        private val text: TextView = view.findViewById(R.id.notification_text)
        private val timeDivider: View = view.findViewById(R.id.notification_time_divider)
        private val time: TextView = view.findViewById(R.id.notification_time)

        fun headerView() = header
        fun titleView() = title
        open fun textView() = text
        fun timeDividerView() = timeDivider
        fun timeView() = time
    }

    class ExpandedHolder(view: View) : BaseHolder(view) {
        private val headerIcon: ImageView = view.findViewById(R.id.notification_header_icon)
        private val largeIcon: ImageView = view.findViewById(R.id.notification_large_icon)
        private val picture: ImageView = view.findViewById(R.id.notification_picture)
        private val actions: ViewGroup = view.findViewById(R.id.notification_actions)
        val settingsView: View = view.findViewById(R.id.notification_settings)
        val dismissView: View = view.findViewById(R.id.notification_dismiss)

        /**
         * Narrows the same view to AppCompatTextView, so the expanded layout must use one for
         * notification_text or this cast throws.
         */
        override fun textView() = super.textView() as AppCompatTextView
        fun headerIconView() = headerIcon
        fun largeIconView() = largeIcon
        fun pictureView() = picture
        fun actionsGroup() = actions
    }

    override fun getItemCount() = items.size

    /**
     * 1 means expanded and 0 compact; onCreateViewHolder checks the same numbers, so both must
     * change together.
     */
    override fun getItemViewType(position: Int) = if (items[position].isSelectable()) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return if (viewType == 1) ExpandedHolder(inflater.inflate(R.layout.notification_row_expanded, parent, false))
        else BaseHolder(inflater.inflate(R.layout.notification_row_compact, parent, false))
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        val item = items[position]
        // The listener captures this position's item, so when a recycled holder is bound again the
        // new item replaces the old one.
        holder.itemView.setOnClickListener { item.open(core, it) }
        if (holder is ExpandedHolder) {
            item.getOrCreateState()
            item.bind(core, holder, false)
            // A tap opens the app's notification settings, a long press the channel's.
            holder.settingsView.setOnClickListener { item.openNotificationSettings(it, true) }
            holder.settingsView.setOnLongClickListener { item.openNotificationSettings(it, false); true }
            holder.dismissView.setOnClickListener { item.dismiss(core, false) }
        } else {
            // The AppEntry is built on each bind, and its constructor queries PackageManager for
            // the owner's package every time.
            item.bindCompact(AppEntry(holder.itemView.context, item.owner().packageName()), holder)
        }
    }
}
