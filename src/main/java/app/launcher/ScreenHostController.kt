/*
 * Decides which launcher screen is current and forwards item changes to one shared RecyclerView
 * adapter. resetScreen must run before anything reads currentScreen, fabActions or fabGestures,
 * because those lateinit fields are assigned only there. resetScreen also registers for lifecycle
 * and pending-state callbacks, while the event bus registration happens at construction. Screen
 * changes go through navigateTo and then swapScreen, which leaves the old screen, installs the new
 * one, applies the view model transition and refreshes. Pending package changes are batched into
 * one main-thread post that both FAB screens consume.
 */
package app.launcher

import android.os.Handler
import android.os.Looper
import android.view.View
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.item_info.ItemInfoRow
import dralalio.launcher.notification.NotificationCenter
import dralalio.launcher.notification.NotificationEvents
import dralalio.launcher.notification.RefreshableItem
import dralalio.launcher.util.ListenerList
import dralalio.launcher.util.SwitchCaseException

internal class ScreenHostController(
    private val host: LauncherHost
) : PendingIconListener, ScreenHost.Listener, NotificationCenter.Listener {
    lateinit var currentScreen: Screen
        private set
    /**
     * Blocks only non-forced navigateTo calls; forced navigation ignores it.
     */
    private var navigationLocked = false
    lateinit var fabActions: FabActions
        private set
    /**
     * Set only while swapScreen leaves the old screen and installs the new one, so a nested swap
     * throws. It is cleared before onRefresh, so a refresh may navigate again.
     */
    private var inTransition = false
    lateinit var fabGestures: FabGestures
        private set

    val itemAdapter = ItemAdapter(host)
    val touchCallback: androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback =
        ItemTouchCallback(0, 0, itemAdapter)

    val listeners = ListenerList<ScreenListener>()

    /**
     * Non-empty means a flush is already posted and not yet run.
     */
    private val pendingItems = arrayListOf<PackageUserFilter>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val flushPendingRunnable: Runnable

    init {
        host.getEventBus().addListener(this)
        // Collected pending changes are handed to both FAB screens in one pass on the main thread.
        flushPendingRunnable = Runnable {
            fabActions.handlePending(pendingItems)
            fabGestures.handlePending(pendingItems)
            pendingItems.clear()
        }
    }

    override fun onAttach() {
    }

    fun onScreenTransitionEnd() {
    }

    override fun onRefreshItems(time: Long) {
        refreshItemsFor(time)
    }

    private fun refreshItemsFor(time: Long) {
        // Only items whose refresh policy accepts the given time are notified, with payload 3, so
        // other rows are not rebound.
        itemAdapter.items.forEachIndexed { index, item ->
            if (item is RefreshableItem) {
                if (item.refreshPolicy().shouldRefresh(time)) {
                    itemAdapter.notifyItemChanged(index, 3)
                }
            }
        }
    }

    fun canHandle(view: View): Boolean {
        return currentScreen.canHandle(view)
    }

    fun insertItemRange(positionStart: Int, itemCount: Int) {
        itemAdapter.notifyItemRangeInserted(positionStart, itemCount)
    }

    fun removeItemAt(position: Int) {
        itemAdapter.notifyItemRemoved(position)
    }

    fun getScreenState(): ScreenState {
        return currentScreen.state
    }

    fun resetScreen() {
        currentScreen = DefaultScreen(host)
        fabActions = FabActions(host, itemAdapter)
        fabGestures = FabGestures(host, fabActions)

        host.getLifecycle().addListener(this)
        host.getSettings().getPendingListeners().addListener(this)
    }

    fun openItemInfo(view: View) {
        // Acts on the first ItemInfoRow or Openable in adapter order and ignores the rest. The
        // view's context must be a LauncherActivity, or the cast throws.
        for (item in itemAdapter.items) {
            if (item is ItemInfoRow) {
                item.openHandler.performOpen(view.context as LauncherActivity, view, item, null)
                break
            } else if (item is Openable) {
                item.open(view)
                break
            }
        }
    }

    /**
     * An equal origin and target returns false without asking the screen. Only the target item's
     * movability is checked, and target must be a valid index into items.
     */
    fun tryMoveItem(origin: Int, target: Int): Boolean {
        if (origin == target) {
            return false
        }
        return if (isMovable(itemAdapter.items[target])) {
            return currentScreen.onMoveItem(origin, target)
        } else {
            false
        }
    }

    fun notifyDataSetChanged() {
        itemAdapter.notifyDataSetChanged()
    }

    /**
     * Reported as a removal plus an insertion, unlike moveItem's single move. For example, origin
     * 2 and target 5 produce two separate notifications.
     */
    fun relocateItem(origin: Int, target: Int) {
        itemAdapter.notifyItemRemoved(origin)
        itemAdapter.notifyItemInserted(target)
    }

    fun moveItem(origin: Int, target: Int) {
        itemAdapter.notifyItemMoved(origin, target)
    }

    fun handleViewTouch(view: View) {
        currentScreen.onClick(view)
    }

    fun updateItems(items: List<LauncherItem>, force: Boolean) {
        itemAdapter.setItems(items, force)
    }

    fun isCurrentScreen(screen: Screen): Boolean {
        return currentScreen == screen
    }

    fun setNavigationLocked(value: Boolean) {
        navigationLocked = value
    }

    fun refreshHost() {
        HiddenAppsItem.refresh(host)
    }

    fun notifyAllItemsInserted() {
        // Treats the adapter as holding exactly currentScreen.itemList, starting at position 0.
        itemAdapter.notifyItemRangeInserted(0, currentScreen.itemList.size)
    }

    fun invalidateItemsWithInfo(item: InfoItem) {
        val info = item.info
        val items = itemAdapter.items
        for (index in items.indices) {
            val current = items[index]
            // Matches by equality of info, so every row sharing the same info is invalidated and
            // notified with payload 1.
            if (current is InfoItem && current.info == info) {
                current.invalidate()
                itemAdapter.notifyItemChanged(index, 1)
            }
        }
    }

    fun goBack(): Boolean {
        return currentScreen.onBack()
    }

    fun showView(view: View) {
        currentScreen.showView(view)
    }

    fun navigateToHome(): Boolean {
        // A fresh HomeScreen is built on every call. If the current state already matches, it is
        // discarded and false is returned.
        return navigateTo(HomeScreen(host, fabActions))
    }

    fun hideSearch() {
        if (currentScreen is SearchScreen) navigateToHome()
    }

    fun navigateToSearch(): Boolean {
        return navigateTo(SearchScreen(host, null), false)
    }

    fun openFabActions(): Boolean {
        return navigateTo(fabActions)
    }

    /**
     * Forced, so it swaps even while navigation is locked or fabActions already has the current
     * state; openFabActions is not forced.
     */
    fun navigateToFab(): Boolean {
        return navigateTo(fabActions, true)
    }

    fun navigateToGrid(): Boolean {
        return navigateTo(fabGestures, false)
    }

    /**
     * Without force, navigation is refused when locked or when both screens report the same state.
     * With force, swapScreen always runs and true is returned.
     */
    fun navigateTo(screen: Screen, force: Boolean = false): Boolean {
        if (!force) {
            if (navigationLocked) {
                return false
            }
            if (currentScreen.state == screen.state) {
                return false
            }
        }
        swapScreen(screen)
        return true
    }

    fun isMovable(item: LauncherItem): Boolean {
        if (item !is Movable) {
            return false
        }
        return item.canMove()
    }

    fun showFabForKey(key: String) {
        // Only the two FAB keys are accepted; any other key throws SwitchCaseException before
        // navigating.
        val item = when (key) {
            "dralalio.launcher.key.FAB_SWIPE_ACTION" -> fabActions.getSwipeAction()
            "dralalio.launcher.key.FAB_TAP_ACTION" -> fabActions.getTapAction()
            else -> throw SwitchCaseException(key)
        }
        navigateTo(FabActionNavigation(host, key, item))
    }

    /**
     * The old screen's onLeave and back-stack pop run before currentScreen is replaced. The new
     * screen's onEnterBack runs after the transition is applied.
     */
    private fun swapScreen(screen: Screen) {
        if (inTransition) {
            throw IllegalArgumentException("Updated screen during screen transition")
        }
        inTransition = true
        currentScreen.onLeave()
        if (currentScreen.keepsBackStack()) {
            currentScreen.popBackStack()
        }
        currentScreen = screen
        host.homeViewModel().applyTransition()
        if (currentScreen.keepsBackStack()) {
            currentScreen.onEnterBack()
        }
        inTransition = false
        currentScreen.onRefresh()
    }

    /**
     * Only changes into the pending state are collected. The first item posts the flush, and later
     * items join the same batch until it runs; after the flush clears the list, the next item
     * posts again.
     */
    override fun onPendingChanged(item: PackageUserFilter, pending: Boolean) {
        if (!pending) {
            return
        }
        if (pendingItems.isEmpty()) {
            mainHandler.post(flushPendingRunnable)
        }
        pendingItems.add(item)
    }

    override fun onEventAction(event: NotificationEvents.Event) {
        // The home screen lists the notification card and the media cards; other lists show the dots.
        if (currentScreen is HomeScreen) currentScreen.onRefresh() else notifyDataSetChanged()
    }

    /**
     * The three lists are not read; any change redraws the whole adapter.
     */
    override fun onListsChanged(apps: List<ItemInfo>?, shortcuts: List<ItemInfo>?, widgets: List<ItemInfo>?) {
        notifyDataSetChanged()
    }
}
