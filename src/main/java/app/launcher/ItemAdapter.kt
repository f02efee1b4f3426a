/*
 * Drives the launcher's RecyclerView. The adapter maps each row kind to a view type, inflates a
 * matching holder, and binds it by dispatching on the row's class. Clicks and long presses are
 * wired once per holder and look the item up by its current position, so a recycled holder acts on
 * the row it now shows. The file also defines the row base types, holders that track a pending
 * icon-load job, and a drag callback that leaves every move to the current screen.
 */
package app.launcher

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.HomeContext
import dralalio.launcher.core.ItemType
import dralalio.launcher.core.Launcher
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.scrollbar.ScrollbarSettings
import dralalio.launcher.widget.WidgetAttachment
import dralalio.launcher.widget.WidgetItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** The rows of the current screen, shown in HomeActivity's recycler_view. */
class ItemAdapter(val host: LauncherHost) : RecyclerView.Adapter<ItemAdapter.ViewHolder>() {
    var items: List<LauncherItem> = emptyList()
        private set

    fun setItems(items: List<LauncherItem>, force: Boolean) {
        // Without force, an equal list is ignored. Any change redraws the whole list, with no
        // per-row diff.
        if (force || items != this.items) {
            this.items = items
            notifyDataSetChanged()
        }
    }

    fun refreshItem(item: LauncherItem, animate: Boolean) {
        val index = items.indexOf(item)
        // An item not in the list is ignored. With animate, the change carries payload 2;
        // otherwise it carries no payload.
        if (index >= 0) notifyItemChanged(index, if (animate) 2 else null)
    }

    override fun getItemCount() = items.size

    /**
     * Rows with their own view type report it. Search headers give 5 while searching and 3
     * otherwise. Any other row gives 0, which is rendered as a divider.
     */
    override fun getItemViewType(position: Int) = when (val item = items[position]) {
        is BaseItem -> item.viewType
        is AdapterItem -> item.viewType
        is BaseHomeItem -> item.viewType
        is WidgetItem -> WIDGET
        is SearchHeader -> if (item.isSearch) 5 else 3
        else -> 0
    }

    /**
     * Types 2 and 3 share the header layout. Any type not listed, including 0, gets a divider.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder = when (viewType) {
            4 -> EntryViewHolder(inflater.inflate(R.layout.item_entry, parent, false))
            15 -> IconViewHolder(inflater.inflate(R.layout.item_icon_cell, parent, false))
            2, 3 -> ViewHolder(inflater.inflate(R.layout.item_header, parent, false))
            // The search key hands the typed query to the search screen.
            5 -> ViewHolder(inflater.inflate(R.layout.item_search_field, parent, false)).apply {
                (itemView as TextView).setOnEditorActionListener { field, _, _ ->
                    (host.screenHost.currentScreen as? SearchScreen)?.search(field.text.toString())
                    // Returning true consumes every editor action, even when the current screen is
                    // not a search screen.
                    true
                }
            }
            6 -> MediaItemHolder(host, parent)
            dralalio.launcher.notification.NotificationRows.VIEW_TYPE -> dralalio.launcher.notification.NotificationRows.Holder(host, parent)
            // The row takes the full width; the widget is sized as a share of it.
            WIDGET -> WidgetAttachment(host, null, FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            else -> ViewHolder(inflater.inflate(R.layout.item_divider, parent, false))
        }
        // Listeners are set once at creation and read the position when clicked, so rebinding
        // needs no new listeners.
        holder.itemView.setOnClickListener { onItemClick(holder, it) }
        holder.itemView.setOnLongClickListener { onItemLongClick(holder) }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (val item = items[position]) {
            is BaseItem -> {
                // After binding, only an entry holder showing a binder row gets the
                // notification-dot check.
                item.bindItem(holder, holder.itemView)
                // An app with notifications in the store shows its dot.
                if (holder is EntryViewHolder && item is ItemBinder) holder.dotView.visibility =
                    if (host.notifications().hasDot(item.dataSource.getPackageUser())) View.VISIBLE else View.GONE
            }
            is AdapterItem -> item.onBindView(holder, holder.itemView)
            is HomeScreenItem -> item.bindItem(holder as ItemHolder)
            is WidgetItem -> (holder as WidgetAttachment).setItem(item)
            // A typed query keeps its cursor: the text is set only when it differs.
            is SearchHeader -> holder.itemView.findViewById<TextView>(R.id.title).let {
                if (it.text.toString() != item.query.toString()) it.text = item.query
            }
        }
    }

    /** A long press opens the menu of the row's item. */
    fun onItemLongClick(holder: ViewHolder): Boolean {
        // A holder without a position gives null, and the press is not consumed. A binder row
        // opens its data source's menu, and an ItemInfo row opens its own.
        val info = when (val item = items.getOrNull(holder.bindingAdapterPosition)) {
            is ItemBinder -> item.dataSource
            is ItemInfo -> item
            else -> return false
        }
        // The view's context must be a LauncherActivity, or the cast throws.
        info.openMenu(holder.itemView.context as LauncherActivity, null)
        return true
    }

    /** A home item handles its own clicks; any other row goes to the current screen. */
    fun onItemClick(holder: ViewHolder, view: View) {
        val item = items.getOrNull(holder.bindingAdapterPosition) ?: return
        // A home item handles the click only when the holder is an ItemHolder. Otherwise,
        // including for a home item in another holder, the touch goes to the screen host.
        if (item is HomeScreenItem && holder is ItemHolder) item.onClick(holder, view) else host.screenHost.handleViewTouch(view)
    }

    open class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    open class ItemHolder(protected val launcher: Launcher, info: WidgetInfo?, val view: View) : ViewHolder(view) {
        /** True when the row takes the full width. */
        open fun isFullWidth(): Boolean = false
    }

    companion object {
        /**
         * Shared by getItemViewType and onCreateViewHolder, so widget rows always get a
         * WidgetAttachment holder.
         */
        const val WIDGET = 7
    }
}

typealias ItemHolder = ItemAdapter.ItemHolder

class EntryViewHolder(view: View) : ItemAdapter.ViewHolder(view), IconView {
    val titleView: TextView = view.findViewById(R.id.title)
    val dotView: View = view.findViewById(R.id.dot)
    private val iconView: ImageView = view.findViewById(R.id.icon)
    /**
     * The load started for this row, if any. It is cancelled when a direct image or a new load
     * arrives.
     */
    private var job: Job? = null

    /**
     * A direct image cancels any pending load, so that load cannot overwrite the image later.
     */
    override fun setImageDrawable(drawable: Drawable?) {
        job?.cancel()
        iconView.setImageDrawable(drawable)
    }

    /**
     * Unlike setImageDrawable, this leaves the pending job untouched.
     */
    override fun setLoadedImage(drawable: Drawable?) = iconView.setImageDrawable(drawable)

    /**
     * Cancels the previous load, keeps the new one, and blanks the icon until an image arrives.
     */
    override fun setEmpty(job: Job) {
        this.job?.cancel()
        this.job = job
        iconView.setImageDrawable(null)
    }
}

class IconViewHolder(view: View) : ItemAdapter.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.title)
    private val iconView: ImageView = view.findViewById(R.id.icon)
    private var job: Job? = null

    /**
     * Uses an identity check, so an equal but distinct drawable counts as not set, and null never
     * counts as set.
     */
    fun isIconSet(drawable: Drawable?) = drawable != null && iconView.drawable === drawable

    /**
     * Cancels the previous load before keeping the new one.
     */
    fun setJob(job: Job) {
        this.job?.cancel()
        this.job = job
    }

    fun setIconDrawable(drawable: Drawable) = iconView.setImageDrawable(drawable)
}

/** A row built from a data source. */
abstract class BaseItem(val type: ItemType, val offset: Int = 0, val itemId: Long) : LauncherItem, LaunchSource {
    /**
     * Defaults to 0, which onCreateViewHolder renders as a divider.
     */
    open val viewType: Int = 0
    /** Bit 2: no label. */
    var displayFlags = 0
    /**
     * The row itself serves as its launch source.
     */
    val trace: LaunchSource get() = this

    /**
     * By default only the holder is bound; subclasses may override this to use the view as well.
     */
    open fun bindItem(viewHolder: ItemAdapter.ViewHolder, view: View) = bindViewHolder(viewHolder)

    abstract fun bindViewHolder(viewHolder: ItemAdapter.ViewHolder)
}

interface ItemBinder {
    val dataSource: ShortcutEntry
    val scrollbarState: ScrollbarSettings
    fun bindViewHolder(viewHolder: ItemAdapter.ViewHolder)
}

abstract class AdapterItem(launcher: Launcher, val viewType: Int) : LauncherItem {
    /**
     * The launcher itself serves as the row's coroutine scope.
     */
    val scope: CoroutineScope = launcher

    abstract fun onBindViewHolderInternal(holder: ItemAdapter.ViewHolder)

    open fun onBindView(holder: ItemAdapter.ViewHolder, view: View) = onBindViewHolderInternal(holder)
}

/** A card on the home screen; home cards can be dragged. */
abstract class BaseHomeItem(val home: HomeContext, val viewType: Int) : LauncherItem, Movable {
    protected val context = home.context
    val screen: HomeScreen get() = home.getHomeScreen()

    /**
     * Every home card reports itself movable, but the drag callback still asks the screen host.
     */
    override fun canMove() = true

    open fun onSizeChanged(width: Int, height: Int) {}
}

interface HomeScreenItem {
    val itemKind: ItemKind
    val priority: Int
    val visualState: Int
    fun bindItem(holder: ItemHolder)
    fun onClick(holder: ItemHolder, view: View)
}

/** Drags the movable rows; the current screen decides where they may go. */
class ItemTouchCallback(dragDirs: Int, swipeDirs: Int, private val adapter: ItemAdapter) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
    override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // A holder without a position gives 0, so no drag. Otherwise a row the screen host calls
        // movable may drag in all four directions.
        val item = adapter.items.getOrNull(viewHolder.bindingAdapterPosition) ?: return 0
        return if (adapter.host.screenHost.isMovable(item))
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT else 0
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        // The move is applied only when tryMoveItem accepts it. The same answer tells
        // ItemTouchHelper whether the row moved.
        return adapter.host.screenHost.tryMoveItem(from, to).also { if (it) adapter.host.screenHost.moveItem(from, to) }
    }

    /**
     * Swipes do nothing here.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
