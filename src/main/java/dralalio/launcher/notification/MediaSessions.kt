/*
 * Joins the active media sessions with visible media-style notifications and pushes the pairs to
 * one Listener. Setting the callback, changing an item's visibility and updating the sessions each
 * recompute the pairs through notifyMedia. onConnected registers for session changes and loads the
 * current sessions, and onDisconnected unregisters and clears both sides.
 */
package dralalio.launcher.notification

import android.media.session.MediaController
import android.media.session.MediaSessionManager

/** Pairs the active media sessions with their shown media notifications. */
class MediaSessions(private val service: NotificationListener) {
    interface Listener {
        fun onMediaChanged(media: List<NotificationFactory.MediaArgs>)
    }

    /**
     * A newly set callback gets the current pairs at once.
     */
    var callback: Listener? = null
        set(value) {
            field = value
            notifyMedia()
        }
    private val visible = LinkedHashMap<String, NotificationItem>()
    private var sessions: List<MediaController> = emptyList()
    private val sessionManager get() = service.getSystemService(MediaSessionManager::class.java)

    /**
     * Non-media items are ignored, and visible items are keyed by notification key, so showing the
     * same key again replaces its entry.
     */
    fun setVisible(item: NotificationItem, isVisible: Boolean) {
        if (!item.isMediaStyle()) return
        if (isVisible) visible[item.getKey()] = item else visible.remove(item.getKey())
        notifyMedia()
    }

    fun updateSessions(controllers: List<MediaController>) {
        sessions = controllers
        notifyMedia()
    }

    fun onConnected() {
        val component = NotificationListener.componentName(service)
        sessionManager.addOnActiveSessionsChangedListener(service, component)
        updateSessions(sessionManager.getActiveSessions(component))
    }

    fun onDisconnected() {
        sessionManager.removeOnActiveSessionsChangedListener(service)
        visible.clear()
        updateSessions(emptyList())
    }

    private fun notifyMedia() {
        val callback = callback ?: return
        // Pairs keep session order. A session with no visible notification whose extras hold its
        // token is dropped, and missing playback info gives type 0.
        callback.onMediaChanged(sessions.mapNotNull { session ->
            visible.values.find { it.getExtras().get("android.mediaSession") == session.sessionToken }
                ?.let { NotificationFactory.MediaArgs(session, it, session.playbackInfo?.playbackType ?: 0) }
        })
    }
}
