/*
 * Tests the path from the NotificationListener service into the launcher's notification store and
 * onto the home screen. setUp accepts terms, turns dots on, sets all onboarding flags, starts
 * HomeActivity, records store events, and creates and connects the service. Notifications are
 * posted with a RankingMap built here, and tests advance the main looper past the store's batching
 * delay before checking items, dots, events, home-screen rows, started intents and the service's
 * active list.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationListenerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var home: ActivityController<HomeActivity>
    private lateinit var service: NotificationListener
    /**
     * A getter, so each use asks for the current component instead of keeping one instance.
     */
    private val core get() = LauncherApplication.getOrCreateComponent(app)
    private val events = ArrayList<NotificationEvents.Event>()

    @Before
    fun setUp() {
        prefs.edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true).putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true)
            .putLong("dralalio.launcher.key.ONBOARDING_FLAGS", -1).commit()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        core.notifications().addListener { events.add(it) }
        service = Robolectric.buildService(NotificationListener::class.java).create().get()
        service.onListenerConnected()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Title, text and post time (1000 + id) all derive from the id, so results can be matched to
     * their source.
     */
    private fun sbn(id: Int, pkg: String = PKG, build: Notification.Builder.() -> Unit = {}) = StatusBarNotification(pkg, pkg, id, null, 0, 0,
        Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_message_24dp).setContentTitle("Title $id").setContentText("Text $id").apply(build).build(),
        Process.myUserHandle(), null, 1000L + id)

    /**
     * Ranks every given notification on a channel whose id comes from the lambda, c by default. A
     * notification left out of the map has no ranking.
     */
    private fun map(vararg s: StatusBarNotification, channel: (StatusBarNotification) -> String = { "c" }) = RankingMap(s.map {
        Ranking().apply { populate(it.key, 0, true, 0, 0, 4, null, null, NotificationChannel(channel(it), "n", 4), null, null, true, 0, false, 0, false, null, null, false, false, false, null, 0, false, 0, false) }
    }.toTypedArray())

    /**
     * Each post carries the ranking map of the whole batch, so every notification in it is ranked.
     */
    private fun post(vararg s: StatusBarNotification) = s.forEach { service.onNotificationPosted(it, map(*s)) }

    private val items get() = core.notifications().items

    @Test
    fun postedBatchReachesStoreAndCallback() {
        post(sbn(1), sbn(2))
        // At 249 ms nothing has arrived; one more millisecond releases the batch, in posting
        // order.
        idle(249)
        assertTrue(items.isEmpty())
        idle(1)
        assertEquals(listOf("Title 1", "Title 2"), items.map { it.getContent().subtitle().toString() })
        assertTrue(NotificationEvents.Event.STORE_CHANGED in events)
        // The first item's owner now shows a dot.
        assertTrue(core.notifications().hasDot(items[0].owner()))
    }

    @Test
    fun rankingUpdateRebuildsChangedChannelsAndDotsOffEmptiesStore() {
        val (a, b) = listOf(sbn(1), sbn(2)).also { post(*it.toTypedArray()) }
        idle(250)
        val before = items.toList()
        // Only b's channel changes, to other.
        service.onNotificationRankingUpdate(map(a, b) { if (it === b) "other" else "c" })
        // The unchanged item keeps its instance, while b is rebuilt with the new channel.
        assertSame(before[0], items.find { it.getKey() == a.key })
        assertEquals("other", items.single { it.getKey() == b.key }.also { assertNotSame(before[1], it) }.getChannelInfo().id())
        prefs.edit().putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false).commit()
        // Turning dots off empties the store right away, and later posts are not collected.
        assertTrue(items.isEmpty())
        post(sbn(3))
        idle(250)
        assertTrue(items.isEmpty())
    }

    @Test
    fun ownAndUnrankedLeftOutDismissCancelsGroupSummaryRemovalTracked() {
        val own = sbn(1, app.packageName)
        val summary = sbn(2) { setGroup("g").setGroupSummary(true) }
        val child = sbn(3) { setGroup("g") }
        val ranked = map(own, summary, child)
        // Each notification is also added to the service's active list. sbn(4) is missing from the
        // ranking map.
        listOf(own, summary, child, sbn(4)).forEach { shadowOf(service).addActiveNotification(it); service.onNotificationPosted(it, ranked) }
        idle(250)
        // The app's own notification and the unranked one are left out.
        assertEquals(setOf(summary.key, child.key), items.map { it.getKey() }.toSet())
        items.single { it.getKey() == child.key }.dismiss(core, false)
        // Dismissing the only child also cancels its group summary, leaving own and sbn(4) active.
        assertEquals(setOf(own.key, sbn(4).key), service.activeNotifications.map { it.key }.toSet())
        // Removals are tracked with reason 8 only while this system property is set. It is cleared
        // at once so later tests do not see it.
        System.setProperty("launcher.removal_tracking", "true")
        service.onNotificationRemoved(child, map(), 8)
        System.clearProperty("launcher.removal_tracking")
        assertEquals(8, core.notifications().removedItems.single().getRemovalReason())
        assertTrue(NotificationEvents.Event.ITEMS_CHANGED in events)
    }

    /** The notification card on the home screen: its single expanded row. */
    private fun row(): ViewGroup {
        // A HOME intent and a second of idling bring the notification card onto the home screen.
        home.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        idle(1000)
        val list = home.get().findViewById<RecyclerView>(R.id.recycler_view)
        // The card is the only child of the home list that is itself a RecyclerView; its first
        // child is the expanded row.
        val card = (0 until list.childCount).map { list.getChildAt(it) }.single { it is RecyclerView } as RecyclerView
        return card.getChildAt(0) as ViewGroup
    }

    private fun <T : View> ViewGroup.find(id: Int) = findViewById<T>(id)

    @Test
    fun expandedRowShowsTextsAndChipsAndTapOpensAndAutoCancels() {
        val open = PendingIntent.getActivity(app, 0, Intent("open.chat"), PendingIntent.FLAG_IMMUTABLE)
        // The remote input's choices appear as chips after the action's own chip.
        val reply = Notification.Action.Builder(null, "Reply", open).addRemoteInput(RemoteInput.Builder("r").setChoices(arrayOf("Yes", "No")).build()).build()
        val s = sbn(1) { setContentIntent(open).setAutoCancel(true).addAction(reply) }
        shadowOf(service).addActiveNotification(s)
        post(s)
        idle(250)
        val row = row()
        assertEquals("Title 1", row.find<TextView>(R.id.notification_header).text.toString())
        assertEquals("Text 1", row.find<TextView>(R.id.notification_text).text.toString())
        val chips = row.find<ViewGroup>(R.id.notification_actions)
        assertEquals(listOf("Reply", "Yes", "No"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
        row.performClick()
        assertEquals("open.chat", shadowOf(app).nextStartedActivity.action)
        // Tapping the row starts the content intent, and auto cancel removes the notification from
        // the active list.
        assertTrue(service.activeNotifications.isEmpty())
    }

    @Test
    fun linkPhoneAndAddressInTheTextBecomeChips() {
        post(sbn(1) { setContentText("Mail a@b.org, call 555-0123 or see example.com") })
        idle(250)
        // Waits up to 100 rounds for extra actions, which appear only after the text has been
        // scanned.
        for (i in 0 until 100) { if (items.single().getExtraActions().isNotEmpty()) break; Thread.sleep(20); idle(10) }
        val chips = row().find<ViewGroup>(R.id.notification_actions)
        // Chips come as email, then web address, then phone, not in the order they appear in the
        // text.
        assertEquals(listOf("a@b.org", "example.com", "555-0123"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
    }

    @Test
    fun settingsLinkDismissRemovalAndHistoryDialog() {
        val s = sbn(1)
        shadowOf(service).addActiveNotification(s)
        post(s)
        idle(250)
        val row = row()
        // A click opens the app's notification settings for PKG.
        row.find<View>(R.id.notification_settings).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", it.action)
            assertEquals(PKG, it.getStringExtra("android.provider.extra.APP_PACKAGE"))
        }
        // A long click opens the settings of channel c.
        row.find<View>(R.id.notification_settings).performLongClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", it.action)
            assertEquals("c", it.getStringExtra("android.provider.extra.CHANNEL_ID"))
        }
        row.find<View>(R.id.notification_dismiss).performClick()
        assertTrue(service.activeNotifications.isEmpty())
        // Robolectric's cancel does not call back: the system's removal is played here.
        service.onNotificationRemoved(s, map(), 2)
        idle(250)
        // After the removal delay the store is empty again.
        assertTrue(items.isEmpty())
        core.notifications().showHistory()
        var message: TextView? = null
        // Polls up to 50 times for the history dialog to appear.
        for (i in 0 until 50) { Thread.sleep(20); idle(100); message = home.get().findViewById(R.id.dialog_message); if (message != null) break }
        // The history holds the removed notification as title - text followed by a blank line.
        assertTrue(message!!.text.toString().endsWith("Title 1 - Text 1\n\n"))
        home.get().findViewById<TextView>(R.id.button_primary).apply { assertTrue(isShown) }.performClick()
        idle(500)
        // The primary button closes the dialog within 500 ms.
        assertNull(home.get().findViewById(R.id.dialog_message))
    }

    companion object {
        /**
         * Package of every test notification except the app's own.
         */
        const val PKG = "com.example.chat"
    }
}
