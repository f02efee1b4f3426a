/*
 * Robolectric tests for the launcher's home list and screen host, run with
 * ShadowPinningLauncherApps in place of the LauncherApps shadow. setUp registers four apps through
 * that shadow, builds HomeActivity and waits until all four appear. Tests then add usage rows
 * relative to now, change preferences, drive refreshes, clicks and touch drags, and read titles
 * and items back from the host's adapter. rows() forces a layout so that RecyclerView children
 * exist to click or touch.
 */
package app.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.UserHandle
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.NotificationListener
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
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPinningLauncherApps::class])
class ScreenHostControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Captured once per test instance; use() places usage times relative to it.
     */
    private val now = System.currentTimeMillis()
    private lateinit var apps: ShadowPinningLauncherApps
    private lateinit var home: ActivityController<HomeActivity>
    private lateinit var a: HomeActivity
    private lateinit var c: AppComponent

    @Before
    fun setUp() {
        prefs.edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true).putLong("dralalio.launcher.key.ONBOARDING_FLAGS", -1L).commit()
        apps = Shadow.extract(app.getSystemService(LauncherApps::class.java))
        // Added out of order so that the title sort can be observed.
        listOf("beta", "apple", "alpha", "delta").forEach { apps.addActivity(Process.myUserHandle(), info(it)) }
        home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        a = home.get()
        c = a.appComponent
        until { titles().size == 4 }
    }

    /**
     * Builds the activity info by reflection, through the hidden LauncherActivityInfoInternal
     * class and a private constructor, with null incremental state. Class.forName throws on an SDK
     * level that lacks that class.
     */
    private fun info(pkg: String): LauncherActivityInfo {
        val ai = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg } }
        val internal = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val i = internal.getConstructor(ActivityInfo::class.java, Class.forName("android.content.pm.IncrementalStatesInfo"), UserHandle::class.java).newInstance(ai, null, Process.myUserHandle())
        return LauncherActivityInfo::class.java.getDeclaredConstructor(Context::class.java, internal).apply { isAccessible = true }.newInstance(app, i)
    }

    private fun until(cond: () -> Boolean) {
        // Runs up to 500 rounds of draining the looper and sleeping 10 ms, about five seconds,
        // then fails with "timed out" if the condition is still false.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
        assertTrue("timed out", cond())
    }

    /**
     * Only entry rows with a data source count, so dividers and headers are skipped.
     */
    private fun titles() = c.screenHost.itemAdapter.items.mapNotNull { (it as? EntryListItem)?.dataSource?.getTitleText() }
    /**
     * Throws NoSuchElementException if no workspace item has that title.
     */
    private fun app(title: String) = c.workspace.items.first { it!!.getTitleText() == title }!!
    /**
     * Inserts one usage row per value, that many minutes before now; for example, 180 gives now
     * minus 10,800,000 ms.
     */
    private fun use(title: String, vararg minutesAgo: Long) = minutesAgo.forEach { c.database.usageDao.insert(app(title).getItemKey(), now - it * 60000) }

    private fun rows(): List<View> {
        val list = a.findViewById<RecyclerView>(R.id.recycler_view)
        val spec = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
        // Measuring and laying out the root at exactly 1080 by 1920 makes the RecyclerView bind
        // its child views without a real window.
        a.findViewById<View>(R.id.root_view).apply { measure(spec(1080), spec(1920)); layout(0, 0, 1080, 1920) }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun homeListSortsAppsSmartOrByTitleAndLoadsIconsLazily() {
        assertEquals(listOf("alpha", "apple", "beta", "delta"), titles())
        use("apple", 180, 120, 60)
        // Pausing and resuming reloads the list; while smart sort is on, three recent launches
        // move apple first.
        home.pause().resume()
        until { titles() == listOf("apple", "alpha", "beta", "delta") }
        prefs.edit().putBoolean("dralalio.launcher.key.SMART_SORT", false).commit()
        // With SMART_SORT off, a refresh returns the list to title order.
        c.screenHost.currentScreen.onRefresh()
        assertEquals(listOf("alpha", "apple", "beta", "delta"), titles())
        val row = rows().first()
        assertEquals("alpha", row.findViewById<TextView>(R.id.title).text)
        // Icons load after binding, so this waits until the row's drawable is the same instance
        // that the item returns.
        until { row.findViewById<ImageView>(R.id.icon).drawable.let { it != null && it === app("alpha").getIcon() } }
    }

    @Test
    fun tappingARowStartsTheAppAndRecordsItsUse() {
        rows().first().performClick()
        assertEquals(listOf(ComponentName("alpha", "alpha.Main")), apps.started)
        // The usage row carries the item key and a time no earlier than now minus 1 ms.
        assertEquals(app("alpha").getItemKey(), c.database.usageDao.queryUsage(now - 1, Long.MAX_VALUE).single().key)
    }

    @Test
    fun aHomeCardIsDraggedOntoAnotherAndKeepsItsPlace() {
        prefs.edit().putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true).commit()
        val service = Robolectric.buildService(NotificationListener::class.java).create().get().apply { onListenerConnected() }
        val session = MediaSession(app, "player").sessionToken
        // Two notifications from package p, with ids 0 and 1: the first carries a MediaStyle tied
        // to the session, the second has no style.
        val posted = listOf(Notification.MediaStyle().setMediaSession(session), null).mapIndexed { id, style ->
            StatusBarNotification("p", "p", id, null, 0, 0, Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_music_note_24dp)
                .setContentTitle("t").setStyle(style).build(), Process.myUserHandle(), null, 1)
        }
        // Each Ranking is filled positionally for its notification key with channel c.
        val ranks = RankingMap(posted.map { Ranking().apply { populate(it.key, 0, true, 0, 0, 2, null, null, NotificationChannel("c", "c", 2), null, null, true, 0, false, 0, false, null, null, false, false, false, null, 0, false, 0, false) } }.toTypedArray())
        posted.forEach { service.onNotificationPosted(it, ranks) }
        // Registers a controller for that session with the shadow media session manager.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(MediaController(app, session))
        c.screenHost.navigateToHome()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val cards = c.notifications().homeItems
        assertEquals(2, cards.size)
        val list = a.findViewById<RecyclerView>(R.id.recycler_view)
        val t = SystemClock.uptimeMillis()
        // Every event shares downTime t, sits at x 10 and takes its y from freshly laid-out rows,
        // minus 5 px.
        val touch = { action: Int, y: (List<View>) -> Int -> list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 10f, y(rows()) - 5f, 0)) }
        touch(MotionEvent.ACTION_DOWN) { it[0].top + 10 }
        // The press is held for one second of looper time before any move.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Two moves, then a release, at 5 px above the second row's bottom.
        listOf(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEach { touch(it) { it[1].bottom } }
        assertEquals(cards.reversed(), c.screenHost.itemAdapter.items.take(2))
        // Moving position 0 to 2 is refused.
        assertFalse(c.screenHost.tryMoveItem(0, 2))
        c.screenHost.currentScreen.onRefresh()
        // The swapped order also survives a refresh.
        assertEquals(cards.reversed(), c.screenHost.itemAdapter.items.take(2))
    }

    @Test
    fun navigationIsRefusedWhenLockedOrUnchangedUnlessForced() {
        val host = c.screenHost
        // Navigating to a new default screen while already on the default screen returns false.
        assertFalse(host.navigateTo(DefaultScreen(c)))
        assertTrue(host.navigateToSearch())
        host.hideSearch()
        // After hideSearch the state reports HOME.
        assertEquals(ScreenState.HOME, host.getScreenState())
        host.setNavigationLocked(true)
        assertFalse(host.navigateToSearch())
        assertFalse(host.goBack())
        // While navigation is locked, search and back are refused, but the FAB actions screen
        // still opens.
        assertTrue(host.navigateToFab())
        assertEquals(ScreenState.FAB_ACTIONS, host.getScreenState())
        host.setNavigationLocked(false)
        assertTrue(host.goBack())
        // Once unlocked, back from FAB actions lands on DEFAULT.
        assertEquals(ScreenState.DEFAULT, host.getScreenState())
    }

    @Test
    fun hideAppsExplainsFirstThenListsTheHiddenApps() {
        // The first call shows the explanation dialog; accepting it opens an empty hidden-apps
        // screen.
        HiddenAppsItem.showHideAppsDialog(c)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(a.getString(R.string.hide_apps_explanation), a.findViewById<TextView>(R.id.dialog_message).text.toString())
        a.findViewById<View>(R.id.button_primary).performClick()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(c.screenHost.currentScreen is HiddenAppsItem && titles().isEmpty())
        // Hiding works through the app's cache key in the HIDDEN_APPS string set; a refresh then
        // lists beta.
        prefs.edit().putStringSet(Blacklist.HIDDEN_APPS, setOf(app("beta").getCacheKey())).commit()
        HiddenAppsItem.refresh(c)
        assertEquals(listOf("beta"), titles())
        assertTrue(c.screenHost.goBack())
        assertEquals(listOf("alpha", "apple", "delta"), titles())
        // A second call skips the explanation and shows a page that starts with a divider and a
        // header.
        HiddenAppsItem.showHideAppsDialog(c)
        val page = c.screenHost.itemAdapter.items
        assertTrue(page[0] is DividerItem && page[1] is HeaderItem)
        assertEquals(listOf("beta"), titles())
    }

    @Test
    fun mostUsedNeedsThreeSpacedLaunchesAboveTheCutoffAndNotHidden() {
        // Alpha's four launches fall within 40 minutes. Apple and beta each have three launches
        // 100 minutes apart. Delta's three are about 29.9 days old (43000 minutes). Beta is
        // hidden, so only apple is returned.
        use("alpha", 100, 95, 91, 60)
        use("apple", 300, 200, 100)
        use("beta", 300, 200, 100)
        use("delta", 43000, 42900, 42800)
        prefs.edit().putStringSet(Blacklist.HIDDEN_APPS, setOf(app("beta").getCacheKey())).commit()
        assertEquals(listOf(app("apple")), c.mostUsedApps.loadMostUsedApps().apps)
        // With SHOW_MOST_USED_APPS off, the list is empty whatever the usage.
        prefs.edit().putBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", false).commit()
        assertTrue(c.mostUsedApps.loadMostUsedApps().apps.isEmpty())
    }

    @Test
    fun refreshIsThrottledAndUsageIsReadInRangeOldestFirst() {
        val item = app("alpha")
        // The boundary sits exactly at 1800000: 1799999 is refused and 1800000 is allowed.
        assertEquals(listOf(true, false, true), listOf(0L, 1799999L, 1800000L).map(item::shouldRefresh))
        listOf(300L, 100L, 50L, 200L, 400L).forEach { c.database.usageDao.insert(item.getItemKey(), it) }
        // Both bounds are inclusive and 50 and 400 fall outside; rows come back in ascending time
        // order even though they were inserted unordered.
        assertEquals(listOf(100L, 200L, 300L), c.database.usageDao.queryUsage(100, 300).map { it.time })
    }
}
