package dralalio.launcher.notification

import android.media.session.MediaController
import android.media.session.MediaSession
import app.launcher.MediaControlItem
import app.launcher.OnboardingFlags
import app.launcher.PackageUserFilter
import common.NotificationPrefs
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.ListenerList
import kotlinx.coroutines.launch

object NotificationFactory {
    class MediaArgs(val session: MediaController, val notification: NotificationItem, val playbackType: Int)
}

object NotificationEvents {
    enum class Event { STORE_CHANGED, ITEMS_CHANGED, MEDIA_CHANGED }
}

interface RefreshableItem {
    fun refreshPolicy(): Policy

    fun interface Policy {
        fun shouldRefresh(time: Long): Boolean
    }
}

/**
 * The app's side of the notification listener: it registers as its callback, keeps one
 * MediaControlItem per active media session and tells its listeners (the screens) what changed.
 */
class NotificationCenter(private val core: LauncherCore) : NotificationListener.ActionsListener {
    fun interface Listener {
        fun onEventAction(event: NotificationEvents.Event)
    }

    private val listeners = ListenerList<Listener>()
    private val sessions = LinkedHashMap<MediaSession.Token, Pair<MediaControlItem, NotificationItem>>()
    val mediaItems: List<MediaControlItem> get() = sessions.values.map { it.first }
    /** Removed items stamped with their removal reason (removal tracking). */
    var removedItems: List<NotificationItem> = emptyList()
        private set
    private val store get() = NotificationListener.instance?.store

    private val rows by lazy { NotificationRows(core) }
    /** The cards the home screen shows: one per media session, then the notification list. */
    val homeItems: List<app.launcher.LauncherItem> get() = mediaItems + listOfNotNull(rows.takeIf { items.isNotEmpty() })

    /** The shown notifications, media ones left to [mediaItems]. */
    val items: List<NotificationItem>
        get() = store?.groups?.flatMap { it.items }?.filter { !it.isMediaStyle() } ?: emptyList()

    init {
        NotificationPrefs.preferences = core.preferences
        NotificationListener.registerCallback(this)
    }

    fun hasDot(filter: PackageUserFilter) = store?.findGroup(filter)?.items?.isNotEmpty() == true

    fun addListener(listener: Listener) = listeners.addListener(listener)

    fun cancel(item: NotificationItem) = NotificationListener.instance?.cancelItem(item) ?: false

    fun showHistory() = core.launch { DumpHistoryCoroutine(NotificationDialogFactory(core)).run() }

    private fun dispatch(event: NotificationEvents.Event) = listeners.forEach { it.onEventAction(event) }

    /** Told when the listener connects: the app has notification access, so the notification tip is done. */
    override fun onStoreChanged(store: NotificationStore) {
        core.onboardingFlags.markFlag(OnboardingFlags.NOTIFICATION_ONBOARDING)
        dispatch(NotificationEvents.Event.STORE_CHANGED)
    }

    override fun onGroupChanged(group: NotificationStore.Group) = dispatch(NotificationEvents.Event.STORE_CHANGED)

    override fun onItemsChanged(items: List<NotificationItem>) {
        removedItems = items
        dispatch(NotificationEvents.Event.ITEMS_CHANGED)
    }

    override fun onMediaChanged(media: List<NotificationFactory.MediaArgs>) {
        val old = HashMap(sessions)
        sessions.clear()
        for (args in media) {
            val token = args.session.sessionToken
            val (item, shown) = old.remove(token) ?: (MediaControlItem(core, args) to args.notification)
            if (shown !== args.notification) item.updateNotification(args.notification)
            sessions[token] = item to args.notification
        }
        old.values.forEach { it.first.release() }
        dispatch(NotificationEvents.Event.MEDIA_CHANGED)
    }
}
