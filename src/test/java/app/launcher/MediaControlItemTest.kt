/*
 * Tests the home list's media card, which is fed by the notification listener and the media
 * session manager. ShadowTransportControls turns the controller's transport commands into entries
 * in a shared calls list, so the test can check what the card's buttons send. The test posts a
 * media-style notification linked to a playing session and checks the card's title and artist. It
 * then presses the buttons and opens the app through the content intent. Last, it clears the
 * controllers and checks that the item, its controller callbacks and its adapter entry all go
 * away.
 */
package app.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration

/** Records the transport commands, which Robolectric's session binder drops. */
@Implements(MediaController.TransportControls::class)
class ShadowTransportControls {
    @Implementation protected fun play() { calls.add("play") }
    @Implementation protected fun pause() { calls.add("pause") }
    @Implementation protected fun skipToNext() { calls.add("next") }
    @Implementation protected fun skipToPrevious() { calls.add("previous") }

    companion object {
        /**
         * The list is in the companion so the calls recorded by every shadow instance land in one
         * place.
         */
        val calls = ArrayList<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTransportControls::class])
class MediaControlItemTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun mediaSessionShowsCardDrivesControlsOpensAppAndIsReleased() {
        // Before the home starts, these preferences accept the terms, turn on notification dots
        // and set all onboarding flags with -1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true)
            .putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true).putLong("dralalio.launcher.key.ONBOARDING_FLAGS", -1).commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val core = LauncherApplication.getOrCreateComponent(app)
        val service = Robolectric.buildService(NotificationListener::class.java).create().get()
        // The service is built directly rather than bound, so onListenerConnected is called by
        // hand.
        service.onListenerConnected()
        val controller = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(controller).apply {
            setPackageName("com.example.player")
            setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build())
            setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        }
        val open = PendingIntent.getActivity(app, 0, Intent("open.player"), PendingIntent.FLAG_IMMUTABLE)
        // The notification carries the session token through MediaStyle, and its content intent is
        // open.player, which the card click must start later.
        val sbn = StatusBarNotification("com.example.player", "com.example.player", 1, null, 0, 0,
            Notification.Builder(app, "m").setSmallIcon(R.drawable.ic_music_note_24dp).setContentIntent(open)
                .setStyle(Notification.MediaStyle().setMediaSession(controller.sessionToken)).build(), Process.myUserHandle(), null, 1)
        // populate gets the notification's key and an importance of 2, matching the channel's
        // importance.
        val ranking = Ranking().apply { populate(sbn.key, 0, true, 0, 0, 2, null, null, NotificationChannel("m", "m", 2), null, null, true, 0, false, 0, false, null, null, false, false, false, null, 0, false, 0, false) }
        service.onNotificationPosted(sbn, RankingMap(arrayOf(ranking)))
        // The controller reaches the session manager after the notification is posted. The home
        // intent and one second of idling then let the card appear.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        home.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val item = core.notifications().mediaItems.single()
        // The media notification must become only a media item and never a regular notification
        // item.
        assertTrue(core.notifications().items.isEmpty())
        val list = home.get().findViewById<RecyclerView>(R.id.recycler_view)
        val card = (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<View>(R.id.action_play) != null }
        assertEquals("Song", card.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Band", card.findViewById<TextView>(R.id.subtitle).text.toString())
        for (id in listOf(R.id.action_play, R.id.action_skip_next, R.id.action_skip_prev)) card.findViewById<View>(id).performClick()
        // The session is playing, so the play button must send pause. The skip buttons map to next
        // and previous.
        assertEquals(listOf("pause", "next", "previous"), ShadowTransportControls.calls)
        card.performClick()
        assertEquals("open.player", shadowOf(app).nextStartedActivity.action)

        shadowOf(app.getSystemService(MediaSessionManager::class.java)).clearControllers()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(core.notifications().mediaItems.isEmpty())
        // Clearing the controllers must remove the media item, unregister its callbacks on the
        // controller and take it out of the adapter.
        assertTrue(shadowOf(controller).callbacks.isEmpty())
        assertFalse(item in core.screenHost.itemAdapter.items)
    }
}
