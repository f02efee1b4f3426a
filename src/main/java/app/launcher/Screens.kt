package app.launcher

import android.content.Intent
import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import common.PluginResult
import dralalio.launcher.R
import dralalio.launcher.core.ItemType
import dralalio.launcher.core.Launcher
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.ClickListener
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

enum class ScreenState { DEFAULT, HOME, SEARCH, FAB_ACTIONS, FAB_GESTURES, FAB_NAVIGATION, SETTINGS }

enum class Action { LAUNCH_SETTINGS }

/** What the item list shows; ScreenHostController swaps screens with navigateTo. */
abstract class Screen(val host: LauncherHost) {
    abstract val state: ScreenState
    open val itemList: List<LauncherItem> get() = emptyList()
    open val columnCount: Int get() = host.getWindowHelper().getSizeLiveData().value?.columns ?: 1

    open fun canHandle(view: View) = false

    /** Opens the item whose row was tapped. */
    open fun onClick(view: View) {
        val row = view.tag as? EntryListItem ?: return
        row.dataSource.performOpen(view.context as LauncherActivity, view, row)
    }

    /** Back leaves any screen for the default one. */
    open fun onBack(): Boolean = host.screenHost.navigateTo(DefaultScreen(host))

    open fun showView(view: View) {}
    open fun onMoveItem(origin: Int, target: Int) = false

    open fun openAction(action: Action) {
        when (action) {
            Action.LAUNCH_SETTINGS -> host.context.startActivity(
                Intent(host.context, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    open fun onLeave() {}
    open fun keepsBackStack() = false
    open fun popBackStack() {}
    open fun onEnterBack() {}

    open fun onRefresh() = host.screenHost.updateItems(itemList, false)

    /** The visible apps in the list's order. */
    protected fun appRows(): List<LauncherItem> = host.model.visibleApps().map { EntryListItem(ItemType.APP, dataSource = it) }
}

/** The app list. */
class DefaultScreen(host: LauncherHost) : Screen(host) {
    override val state = ScreenState.DEFAULT
    override val itemList get() = appRows()
}

/** The home cards (e.g. media) above the app list; cards can be reordered by dragging. */
class HomeScreen(host: LauncherHost, fabActions: FabActions) : Screen(host) {
    override val state = ScreenState.HOME
    val adapter get() = host.screenHost.itemAdapter
    private var list = ArrayList<LauncherItem>()
    override val itemList get() = ArrayList(getViewModel().items + cards() + appRows()).also { list = it }

    fun getViewModel() = host.homeViewModel

    /** The calendar row and the notification cards, the dragged ones in the order they were dragged to. */
    private fun cards() = (listOfNotNull(host.calendarRow.takeIf { it.range != null }) + host.notifications().homeItems)
        .sortedBy { getViewModel().cardOrder.indexOf(it) }

    override fun onRefresh() = host.screenHost.updateItems(itemList, true)

    override fun onMoveItem(origin: Int, target: Int): Boolean {
        Collections.swap(list, origin, target)
        getViewModel().cardOrder.apply { clear(); addAll(list.filter { it is Movable }) }
        return true
    }
}

/** What HomeActivity observes of the home screen; it also runs the list's screen transitions. */
class HomeViewModel(private val host: LauncherHost) {
    val nightModeState: LiveData<Boolean> = MutableLiveData(true)
    val items = ArrayList<LauncherItem>()
    val cardOrder = ArrayList<LauncherItem>()
    private var list = WeakReference<RecyclerView>(null)

    /** Shows the current screen in [activity]'s list. */
    fun attach(activity: LauncherActivity) {
        val recyclerView = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list = WeakReference(recyclerView)
        recyclerView.adapter = host.screenHost.itemAdapter
        ItemTouchHelper(host.screenHost.touchCallback).attachToRecyclerView(recyclerView)
        host.getLifecycle().forEach { it.onAttach() }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                host.getLifecycle().forEach { it.onRefreshItems(System.currentTimeMillis()) }
                // Usage levels feed the list's smart order.
                host.launch {
                    withContext(Dispatchers.IO) { host.mostUsedApps.loadMostUsedApps() }
                    host.screenHost.currentScreen.onRefresh()
                }
            }
        })
        host.screenHost.currentScreen.onRefresh()
    }

    fun applyTransition() {
        list.get()?.let { TransitionManager.beginDelayedTransition(it) }
    }
}

enum class SearchType { CUSTOM_ICON_SEARCH }

class SearchHeader(val query: CharSequence, val isSearch: Boolean) : LauncherItem

/** A search source shown by a SearchScreen. */
abstract class SearchEntry(launcher: Launcher, type: SearchType, keywords: Array<String>, repository: dralalio.launcher.icon.IconRepository?) {
    val launcherContext: Launcher = launcher
    lateinit var screen: SearchScreen
    val loadingRow = SearchHeader("…", false)

    fun notifyItemsChanged(items: MutableList<out LauncherItem>) = screen.setResults(items)

    open fun onStart() {}
    open fun onStop() {}

    abstract fun createHeader(): SearchHeader
    abstract fun search(query: String)
    abstract fun onItemsUpdated(apps: List<ShortcutEntry>, widgets: List<ShortcutEntry>, quickactions: List<ShortcutEntry>)
}

/** The default search lists the apps; an entry shows its header and results, with a loading row until they come. */
class SearchScreen(host: LauncherHost, private val entry: SearchEntry?) : Screen(host) {
    override val state = ScreenState.SEARCH
    private var active: SearchEntry? = null
    private var results: List<LauncherItem> = emptyList()
    private val extras = ArrayList<LauncherItem>()

    init {
        entry?.screen = this
        entry?.let { extras.add(it.loadingRow) }
    }

    override val itemList: List<LauncherItem>
        get() = if (entry == null) appRows() else listOf(entry.createHeader()) + results + extras

    /** The entry while this screen shows it. */
    fun getActiveEntry(): SearchEntry? = active

    fun setResults(items: List<LauncherItem>) {
        results = items
        onRefresh()
    }

    fun updateItem(item: LauncherItem, visible: Boolean) {
        if (visible) extras.add(item) else extras.remove(item)
        onRefresh()
    }

    /** The query typed in the header goes to the entry. */
    fun search(query: String) = entry?.search(query)

    /** A tapped result opens, and the search closes. */
    override fun onClick(view: View) {
        val result = view.tag as? Openable ?: return super.onClick(view)
        result.open(view)
        onBack()
    }

    override fun keepsBackStack() = true

    override fun onEnterBack() {
        active = entry
        entry?.onStart()
    }

    override fun onLeave() {
        entry?.onStop()
        active = null
    }
}

/** The FAB: tap and swipe run their set actions, a long press opens the shortcuts. */
class FabActions(host: LauncherHost, private val adapter: ItemAdapter) : Screen(host) {
    override val state = ScreenState.FAB_ACTIONS
    private var target: android.app.Activity? = null
    /** A result goes once, to the activity that edits the setting, not to every home activity that observes. */
    private val events = object : MutableLiveData<PluginResult>() {
        override fun observe(owner: LifecycleOwner, observer: Observer<in PluginResult>) = super.observe(owner) {
            if (owner === target) {
                target = null
                observer.onChanged(it)
            }
        }
    }
    override val itemList get() = host.workspace.shortcuts.map { EntryListItem(ItemType.SHORTCUT, dataSource = it) }

    fun getTapAction(): String = host.preferences.getString("dralalio.launcher.key.FAB_TAP_ACTION", "search")!!
    fun getSwipeAction(): String = host.preferences.getString("dralalio.launcher.key.FAB_SWIPE_ACTION", "search")!!

    fun onFabTap(view: View) = perform(getTapAction())
    fun onFabLongPress(view: View) = host.screenHost.openFabActions()
    fun onFabSwipe(view: View) = perform(getSwipeAction())
    fun getEvents(): LiveData<PluginResult> = events

    private fun perform(action: String) = when {
        // While a Locale/Tasker plug-in setting is edited, the chosen action is the setting.
        host.getLocaleReceiver().activity != null -> {
            target = host.getLocaleReceiver().activity
            events.value = PluginResult(action, Bundle().apply { putString(FAB_ACTION, action) })
            true
        }
        else -> navigate(action)
    }

    private fun navigate(action: String) = when (action) {
        "search" -> host.screenHost.navigateToSearch()
        "home" -> host.screenHost.navigateToHome()
        else -> false
    }

    companion object {
        const val FAB_ACTION = "dralalio.launcher.extra.FAB_ACTION"
    }

    /** Rebinds the rows whose icons are pending. */
    fun handlePending(items: List<PackageUserFilter>) {
        adapter.items.forEachIndexed { index, item ->
            if ((item as? ItemBinder)?.dataSource?.getPackageUser() in items) adapter.notifyItemChanged(index)
        }
    }
}

/** The apps as a grid, reached from the FAB. */
class FabGestures(host: LauncherHost, fabActions: FabActions) : Screen(host) {
    override val state = ScreenState.FAB_GESTURES
    override val itemList get() = appRows()

    fun handlePending(items: List<PackageUserFilter>) {
        if (host.screenHost.isCurrentScreen(this)) onRefresh()
    }
}

/** The setting of the FAB action stored under [key]: the actions FabActions performs; a tapped one is stored. */
class FabActionNavigation(host: LauncherHost, val key: String, val current: String) : Screen(host) {
    override val state = ScreenState.FAB_NAVIGATION
    private val actions = listOf("search" to R.string.fab_action_search, "home" to R.string.fab_action_home)
    override val itemList get() = actions.map { (action, label) ->
        SearchHeader(host.context.getText(label).let { if (action == current) host.context.getString(R.string.fab_action_current, it) else it }, false)
    }

    override fun onClick(view: View) {
        val (action) = actions.getOrNull((view.parent as RecyclerView).getChildAdapterPosition(view)) ?: return
        host.preferences.edit().putString(key, action).apply()
        onBack()
    }
}

interface Openable {
    fun open(view: View)
}

interface Movable {
    fun canMove(): Boolean
}

interface InfoItem {
    val info: ItemInfo
    fun invalidate()
}

interface PendingIconListener {
    fun onPendingChanged(item: PackageUserFilter, pending: Boolean)
}

interface ScreenListener

/** The purchase sheet's host; [Listener] gets the home list's lifecycle. */
interface ScreenHost {
    val toolbar: ClickListener
    val content: PurchaseUiHelper
    fun setTitleRes(height: Int)

    interface Listener {
        fun onAttach()
        fun onRefreshItems(time: Long)
        fun onListsChanged(apps: List<ItemInfo>?, shortcuts: List<ItemInfo>?, widgets: List<ItemInfo>?)
    }
}
