/*
 * Keeps a launcher-side NotificationStore and MediaSessions in step with the system's
 * notifications while notification dots are enabled in shared preferences. Posted and removed
 * notifications are gathered into a batch of one event kind, keyed by notification key. A batch is
 * applied on the main looper after 250 ms, or sooner when the other kind arrives or a caller needs
 * current state. Ranking updates re-check the channel info of stored items, and shown items get
 * smart actions computed on a background dispatcher. Lifecycle and listener bodies run inline when
 * FeatureFlags.runDirectly is set and are otherwise posted to the main-looper handler; a static
 * callback registered through the companion is attached to the connected instance's store and
 * media sessions.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import app.launcher.LauncherSettings
import app.launcher.PackageUserFilter
import app.launcher.logErrorWithDefaults
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationListener : NotificationListenerService(),
    MediaSessionManager.OnActiveSessionsChangedListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Besides the store and media-session events, receives the items whose removal reason was
     * recorded, and the store itself when the listener connects.
     */
    interface ActionsListener :
        NotificationStore.Listener,
        MediaSessions.Listener {
        fun onItemsChanged(items: List<NotificationItem>)
        fun onStoreChanged(store: NotificationStore)
    }

    enum class NotificationEvent {
        POSTED,
        REMOVED
    }

    /**
     * Set by a ranking update and cleared only when refreshRankedItems runs with dots enabled and
     * a ranking map present.
     */
    private var needsRefresh = false
    private lateinit var filter: NotificationFilter
    /**
     * Kind of the batch held in pendingNotifications, or null when no batch is pending;
     * flushPending checks this before running flushTask, which throws on null.
     */
    private var event: NotificationEvent? = null

    private var rankingMap: RankingMap? = null
    /**
     * Scratch object that RankingMap.getRanking fills in place; it is reused across lookups, so
     * its contents describe only the notification looked up last.
     */
    private var ranking: Ranking = Ranking()

    private var connected = false
    val handler = Handler(Looper.getMainLooper())
    private lateinit var context: Context
    val store = NotificationStore()
    lateinit var mediaSessions: MediaSessions
    lateinit var preferences: SharedPreferences
    /**
     * Reused by findItemFor, which re-records it for each lookup instead of allocating a new
     * filter.
     */
    private val keyLookup = PackageUserFilter()
    /**
     * Keyed by notification key, so a key posted twice within one batch keeps only its latest
     * StatusBarNotification.
     */
    private val pendingNotifications = mutableMapOf<String, StatusBarNotification>()
    private var dotsEnabled = true
    /**
     * Items with a recorded removal reason, held until a callback receives them; notifyCallback
     * empties it.
     */
    private val pendingUpdates = mutableListOf<NotificationItem>()
    private val scope = MainScope()
    /**
     * Applies the current batch and resets it; runs either from the delayed post or synchronously
     * from flushPending.
     */
    private val flushTask = Runnable {
        when (event ?: throw SwitchCaseException(null)) {
            NotificationEvent.POSTED -> {
                // The sequence is lazy, so each notification passes through filter and then map
                // before the next one starts; this is why the shared ranking filled by isRanked
                // still holds that notification's values when ChannelInfo is built. Notifications
                // missing from the ranking map are dropped.
                pendingNotifications.values.asSequence()
                    .filter { statusBarNotification -> isRanked(statusBarNotification, rankingMap, ranking) }
                    .map { NotificationItem(context, it, ChannelInfo(it, ranking)) }
                    .forEach { if (connected) showItem(item = it) }
            }
            NotificationEvent.REMOVED -> {
                pendingNotifications.values.forEach {
                    if (connected) findItemFor(it)?.let { item -> hideItem(item) }
                }
            }
        }
        event = null
        pendingNotifications.clear()
    }

    private fun detachCallback() {
        store.callback = null
        mediaSessions.callback = null
    }

    /**
     * Pending notifications are applied first so the comparison sees them. Each stored item still
     * in the ranking map is compared with its fresh channel info, and only changed ones are shown
     * again as new items.
     */
    private fun refreshRankedItems() {
        if (needsRefresh && dotsEnabled) {
            flushPending()
            rankingMap?.let { map ->
                store.groups
                    .flatMap { group -> group.items }
                    .mapNotNull { notificationItem ->
                        if (!map.getRanking(notificationItem.getKey(), this.ranking)) return@mapNotNull null
                        val currentChannelInfo = ChannelInfo(notificationItem.getStatusBarNotification(), this.ranking)
                        Pair(notificationItem, currentChannelInfo)
                    }
                    .filter { (notificationItem, currentChannelInfo) -> notificationItem.getChannelInfo() != currentChannelInfo }
                    .map { (notificationItem, currentChannelInfo) ->
                        NotificationItem(notificationItem, currentChannelInfo)
                    }
                    .forEach { showItem(it) }
                // Stays true when rankingMap is null, so a later call retries.
                needsRefresh = false
            }
        }
    }

    /**
     * Does nothing while dots are disabled, so the store stays as loadActiveNotifications left it.
     */
    private fun showItem(item: NotificationItem) {
        if (!dotsEnabled) return

        // Items the filter matches are never added to the store or passed to the media sessions.
        if (filter.matches(item)) return

        store.add(item)
        mediaSessions.setVisible(item, true)
        // Once in the store, links, phone numbers and e-mail addresses in its text become actions.
        scope.launch { addCustomSmartActions(item.owner()) }
    }

    private fun handlePosted(
            statusBarNotification: StatusBarNotification?,
            modifiedRankingMap: RankingMap?
    ) {
        if (statusBarNotification == null) return

        // Local function so the same body can run inline or be handed to handler.post as a
        // Runnable.
        fun offer() {
            addPending(statusBarNotification, modifiedRankingMap)
        }

        if (FeatureFlags.runDirectly) {
            offer()
        } else {
            handler.post(::offer)
        }
    }

    private fun notifyCallback(callback: ActionsListener) {
        callback.onItemsChanged(pendingUpdates.toList())
        pendingUpdates.clear()
    }

    /**
     * Finds the store group for the notification's package and user, then the item with a matching
     * key; the hash is computed once and passed with the key. Returns null when the group or item
     * is missing.
     */
    private fun findItemFor(statusBarNotification: StatusBarNotification): NotificationItem? {
        keyLookup.record(statusBarNotification)
        val group = store.findGroup(keyLookup) ?: return null
        val key = statusBarNotification.key
        val hashCode = key.hashCode()
        return group.items.find { it.hasKey(key, hashCode) }
    }

    private fun hideItem(item: NotificationItem) {
        if (!dotsEnabled) return

        store.remove(item)
        mediaSessions.setVisible(item, false)
    }

    private fun attachCallback(callback: ActionsListener) {
        store.callback = callback
        mediaSessions.callback = callback
        refreshRankedItems()
        if (pendingUpdates.isNotEmpty()) notifyCallback(callback)
    }

    /**
     * Checks against the service's current ranking rather than the last map stored in rankingMap.
     */
    fun isRanked(
            statusBarNotification: StatusBarNotification,
            ranking: Ranking
    ): Boolean {
        return Companion.isRanked(statusBarNotification, currentRanking, ranking)
    }

    private fun handleRemoved(
            statusBarNotification: StatusBarNotification?,
            reason: Int?
    ) {
        if (statusBarNotification == null) return

        fun offer() {
            // A pending posted batch is applied first so each batch holds a single event kind.
            if (event == NotificationEvent.POSTED) {
                flushPending()
            }
            reason?.let {
                recordRemovalReason(statusBarNotification, it)
            }
            // Only the first entry of a batch schedules the flush. Example: removing A at 0 ms
            // schedules it for 250 ms; removing B at 100 ms joins the same batch, and both are
            // hidden at 250 ms.
            if (pendingNotifications.isEmpty()) {
                event = NotificationEvent.REMOVED
                handler.postDelayed(flushTask, 250)
            }
            pendingNotifications[statusBarNotification.key] = statusBarNotification
        }

        if (FeatureFlags.runDirectly) {
            offer()
        } else {
            handler.post(::offer)
        }
    }

    private fun recordRemovalReason(statusBarNotification: StatusBarNotification, reason: Int) {
        if (!LauncherSettings.isRemovalTrackingEnabled()) return

        findItemFor(statusBarNotification)?.let {
            it.setRemovalReason(reason)
            it.setTime(System.currentTimeMillis())
            pendingUpdates.add(it)
            // Delivered at once when a callback is registered; otherwise the items wait in
            // pendingUpdates until attachCallback.
            callback?.let { view -> notifyCallback(view) }
        }
    }

    /**
     * Returns a summary only when the child is the sole non-summary item sharing its group value;
     * if several summaries match, the first is kept.
     */
    private fun findGroupSummary(child: NotificationItem): NotificationItem? {
        val group = store.findGroup(child.owner())
        // There is no summary to cancel when the group is missing or has only one item.
        if (group == null || group.items.size == 1) return null

        var summary: NotificationItem? = null
        for (item in group.items) {
            if (child.getGroup() != item.getGroup()) continue

            if (item.isGroupSummary()) {
                if (summary == null) {
                    summary = item
                }
            } else if (child != item) {
                // Another child of the same group makes the match ambiguous, so no summary is
                // returned.
                return null
            }
        }

        return summary
    }

    /**
     * Discards the store and rebuilds it from the active notifications as a posted batch, so items
     * reappear only when that batch is flushed. With dots disabled the store is left empty.
     */
    fun loadActiveNotifications() {
        flushPending()
        store.clear()
        if (!dotsEnabled) return

        getActiveNotificationsOrNull()
            ?.apply {
                val activeRanking = currentRanking
                forEach {
                    addPending(it, activeRanking)
                }
            }
    }

    /**
     * Returns null when the system refuses the call, memory runs out, or another exception occurs;
     * only the last case is logged.
     */
    private fun getActiveNotificationsOrNull(): Array<StatusBarNotification>? {
        var notifications: Array<StatusBarNotification>? = null
        try {
            notifications = activeNotifications
        } catch (e: SecurityException) {
            // ignored
        } catch (e: OutOfMemoryError) {
            // ignored
        } catch (e: Exception) {
            logErrorWithDefaults(e)
        }
        return notifications
    }

    private fun flushPending() {
        if (event == null) return

        handler.removeCallbacks(flushTask)
        flushTask.run()
    }

    /**
     * Example: posting A at 0 ms opens a posted batch due at 250 ms; posting B at 100 ms joins it;
     * removing A at 150 ms flushes A and B at once, then opens a removal batch due at 400 ms.
     */
    private fun addPending(
            statusBarNotification: StatusBarNotification,
            ranking: RankingMap?
    ) {
        // A null map, as from the single-argument onNotificationPosted, keeps the previously
        // stored one.
        ranking?.let { rankingMap = it }
        if (event == NotificationEvent.REMOVED) {
            flushPending()
        }
        if (pendingNotifications.isEmpty()) {
            event = NotificationEvent.POSTED
            handler.postDelayed(flushTask, 250)
        }
        pendingNotifications[statusBarNotification.key] = statusBarNotification
    }

    override fun onActiveSessionsChanged(mediaControllers: List<MediaController>?) {
        fun sync() {
            // Pending notifications are applied before the sessions change, so the store is
            // current when media visibility is recomputed.
            flushPending()
            mediaSessions.updateSessions(mediaControllers ?: emptyList())
        }
        if (FeatureFlags.runDirectly) {
            sync()
        } else {
            handler.post(::sync)
        }
    }

    override fun onCreate() {
        super.onCreate()

        fun init() {
            context = applicationContext
            preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            preferences.registerOnSharedPreferenceChangeListener(this)
            // Defaults to off when the preference has never been written.
            dotsEnabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false)

            mediaSessions = MediaSessions(this)

            filter = NotificationFilter(this)
        }
        if (FeatureFlags.runDirectly) {
            init()
        } else {
            handler.post(::init)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        fun clear() {
            preferences.unregisterOnSharedPreferenceChangeListener(this)
            filter.release()
            scope.cancel()
        }

        if (FeatureFlags.runDirectly) {
            clear()
        } else {
            handler.post(::clear)
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Instance and connected are set before loading, since flushTask shows items only while
        // connected; the callback gets the store before being attached.
        fun connect() {
            instance = this
            connected = true
            mediaSessions.onConnected()
            loadActiveNotifications()

            callback?.let { callback ->
                callback.onStoreChanged(store)
                attachCallback(callback)
            }
        }

        if (FeatureFlags.runDirectly) {
            connect()
        } else {
            handler.post(::connect)
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        fun disconnect() {
            // The pending batch is applied while still connected, and the store is cleared right
            // after.
            flushPending()
            instance = null
            connected = false
            store.clear()
            mediaSessions.onDisconnected()
        }
        if (FeatureFlags.runDirectly) {
            disconnect()
        } else {
            handler.post(::disconnect)
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        handlePosted(sbn, null)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        handlePosted(sbn, rankingMap)
    }

    override fun onNotificationRankingUpdate(rankingUpdate: RankingMap?) {
        super.onNotificationRankingUpdate(rankingUpdate)
        if (rankingUpdate == null) return

        fun update() {
            rankingMap = rankingUpdate
            needsRefresh = true
            // Without a callback the refresh waits for attachCallback, which calls
            // refreshRankedItems.
            if (callback != null) refreshRankedItems()
        }

        if (FeatureFlags.runDirectly) {
            update()
        } else {
            handler.post(::update)
        }
    }

    /**
     * No reason is available here, so nothing is passed on for removal tracking.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        handleRemoved(sbn, null)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, ranking: RankingMap?) {
        handleRemoved(sbn, null)
    }

    /**
     * The reason is passed on so recordRemovalReason can store it when tracking is enabled.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?, reason: Int) {
        handleRemoved(sbn, reason)
    }

    /**
     * Computes smart actions for every item in the owner's group on Dispatchers.Default, then
     * applies the results on the main scope.
     */
    suspend fun addCustomSmartActions(owner: PackageUserFilter) {
        val group = store.findGroup(owner) ?: return
        // Snapshot so the background loop does not iterate a list the store may change meanwhile.
        val itemsCopy = ArrayList(group.items)
        val updatedNotifications = withContext(Dispatchers.Default) {
            mutableListOf<NotificationItem>().also { result ->
                for (item in itemsCopy) {
                    val withActions = item.withSmartActions()
                    if (withActions != null) {
                        result.add(withActions)
                    }
                }
            }
        }

        if (updatedNotifications.isEmpty()) return

        // Re-read after the suspension: items removed in the meantime are skipped, and the dots
        // check repeats because the preference may have changed.
        val updatedGroup = store.findGroup(owner)?.items ?: return
        if (!dotsEnabled) return

        updatedNotifications.forEach {
            if (updatedGroup.contains(it)) {
                store.add(it)
                mediaSessions.setVisible(it, true)
            }
        }
    }

    /**
     * Always returns true; if the system cancel throws, the item is only hidden locally and the
     * error is logged.
     */
    fun cancelItem(item: NotificationItem): Boolean {
        flushPending()
        try {
            // For a child of a group, its group summary is cancelled too.
            if (!item.isGroupSummary() && item.getGroup() != null) {
                findGroupSummary(item)?.let { cancelNotification(it.getKey()) }
            }
            cancelNotification(item.getKey())
        } catch (e: Exception) {
            hideItem(item)
            logErrorWithDefaults(e)
        }
        return true
    }

    override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences?,
            key: String?
    ) {
        when (key) {
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> {
                // Reloading applies the new setting: enabling repopulates the store, disabling
                // leaves it empty.
                dotsEnabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false)
                loadActiveNotifications()
            }
        }
    }

    companion object {
        /**
         * Non-null only between listener connection and disconnection.
         */
        var instance: NotificationListener? = null
        var callback: ActionsListener? = null

        fun componentName(context: Context): ComponentName {
            return ComponentName(context, NotificationListener::class.java)
        }

        /**
         * Clears the static callback and unhooks it from the store and media sessions of a
         * connected instance.
         */
        fun reset() {
            callback = null
            instance?.detachCallback()
        }

        /**
         * Stored even with no connected instance; onListenerConnected attaches it later.
         */
        fun registerCallback(callback: ActionsListener) {
            this.callback = callback
            instance?.attachCallback(callback)
        }

        fun isRanked(
                statusBarNotification: StatusBarNotification,
                currentRanking: RankingMap?,
                ranking: Ranking
        ): Boolean {
            // False when there is no map or the key is not ranked; on success the passed ranking
            // is filled in place.
            return currentRanking?.getRanking(statusBarNotification.key, ranking) ?: false
        }
    }
}
