/*
 * Checks how NotificationItem classifies, orders and compares notifications. Each item is built
 * from a StatusBarNotification of package p and a separate ChannelInfo. Channel traits such as
 * importance, badge, ambient and actions come only from that ChannelInfo, not from the
 * Notification. The local layout helper turns three item predicates into a number from 0 to 3, so
 * each layoutType assertion shows which predicate an input switches.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.os.Process
import android.preference.PreferenceManager
import android.service.notification.StatusBarNotification
import common.NotificationPrefs
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationItemTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Defaults: importance 3, badge shown, not ambient, no actions, channel id c. The actions
     * count adds that many placeholder actions, and the remaining ChannelInfo lists stay empty.
     */
    private fun channel(importance: Int = 3, badge: Boolean = true, ambient: Boolean = false, actions: Int = 0, id: String = "c") =
        ChannelInfo(importance, id, badge, ambient, List(actions) { Notification.Action(0, "a", null) }, emptyList(), emptyList(), emptyList())

    /**
     * The id and postTime go to the StatusBarNotification. category and build shape the
     * Notification itself.
     */
    private fun item(id: Int = 1, category: String? = null, channel: ChannelInfo = channel(), postTime: Long = 1, build: Notification.Builder.() -> Unit = {}) =
        NotificationItem(app, StatusBarNotification("p", "p", id, null, 0, 0,
            Notification.Builder(app, "c").setCategory(category).apply(build).build(), Process.myUserHandle(), null, postTime), channel)

    @Test
    fun layoutType() {
        // With defaults an item is a group summary stack (2). A msg category or a channel action
        // makes it a shortcut (3). Promo category, importance 1, badge off, ambient or ongoing
        // gives plain 1. MediaStyle makes it unselectable (0), while BigTextStyle leaves the
        // default 2.
        assertEquals(2, layout(item()))
        assertEquals(3, layout(item(category = "msg")))
        assertEquals(3, layout(item(channel = channel(actions = 1))))
        assertEquals(1, layout(item(category = "promo")))
        assertEquals(1, layout(item(channel = channel(importance = 1))))
        assertEquals(1, layout(item(channel = channel(badge = false))))
        assertEquals(1, layout(item(channel = channel(ambient = true))))
        assertEquals(1, layout(item { setOngoing(true) }))
        assertEquals(0, layout(item { setStyle(Notification.MediaStyle()) }))
        assertEquals(2, layout(item { setStyle(Notification.BigTextStyle()) }))
    }

    /**
     * Branch order matters: an item that is not selectable maps to 0 even if it would also count
     * as a shortcut.
     */
    private fun layout(item: NotificationItem) = when {
        !item.isSelectable() -> 0
        item.isShortcut() -> 3
        item.isGroupSummaryStack() -> 2
        else -> 1
    }

    @Test
    fun canReply() {
        // Replies are allowed by default and for social, but not for email or importance 4.
        assertTrue(item().canReply())
        assertTrue(item(category = "social").canReply())
        assertFalse(item(category = "email").canReply())
        assertFalse(item(channel = channel(importance = 4)).canReply())
        // Sets NOTIFICATION_SHOW_ALL in the preferences that NotificationPrefs reads; after that
        // email can reply, but ongoing still cannot.
        NotificationPrefs.preferences = PreferenceManager.getDefaultSharedPreferences(app).apply {
            edit().putBoolean("dralalio.launcher.key.NOTIFICATION_SHOW_ALL", true).commit()
        }
        assertTrue(item(category = "email").canReply())
        assertFalse(item { setOngoing(true) }.canReply())
    }

    @Test
    fun isNewerThan() {
        // Across groups, group b counts newer than group a. A grouped item beats an ungrouped one,
        // and two ungrouped items with equal times are not newer either way.
        assertTrue(item(1) { setGroup("b") }.isNewerThan(item(2) { setGroup("a") }))
        assertFalse(item(1) { setGroup("a") }.isNewerThan(item(2) { setGroup("b") }))
        assertTrue(item(1) { setGroup("a") }.isNewerThan(item(2)))
        assertFalse(item(1).isNewerThan(item(2) { setGroup("a") }))
        assertFalse(item(1).isNewerThan(item(2)))
        // Within a group, the summary is newer than a child and a child is never newer than the
        // summary.
        assertTrue(item(1) { setGroup("g").setGroupSummary(true) }.isNewerThan(item(2) { setGroup("g") }))
        assertFalse(item(1) { setGroup("g") }.isNewerThan(item(2) { setGroup("g").setGroupSummary(true) }))
        // Same group: higher rank, then smaller sort key, then layout, then later time.
        assertTrue(item(1, channel = channel(importance = 4)) { setGroup("g") }.isNewerThan(item(2) { setGroup("g") }))
        // A sort key of a beats b, and any sort key beats none.
        assertTrue(item(1) { setGroup("g").setSortKey("a") }.isNewerThan(item(2) { setGroup("g").setSortKey("b") }))
        assertTrue(item(1) { setGroup("g").setSortKey("a") }.isNewerThan(item(2) { setGroup("g") }))
        // With equal sort keys, the msg category (shortcut layout) wins.
        assertTrue(item(1, "msg") { setGroup("g").setSortKey("a") }.isNewerThan(item(2) { setGroup("g").setSortKey("a") }))
        // With everything else equal, the later when time wins.
        assertTrue(item(1) { setGroup("g").setSortKey("a").setWhen(2) }.isNewerThan(item(2) { setGroup("g").setSortKey("a").setWhen(1) }))
        // Fully equal items are not newer in either direction, despite different ids.
        assertFalse(item(1) { setGroup("g") }.isNewerThan(item(2) { setGroup("g") }))
    }

    @Test
    fun isSameContent() {
        val a = item()
        // A different post time, channel id or notification id each break content equality. equals
        // still treats a different post time as the same item.
        assertTrue(a.isSameContent(item()))
        assertFalse(a.isSameContent(item(postTime = 2)))
        assertFalse(a.isSameContent(item(channel = channel(id = "other"))))
        assertFalse(a.isSameContent(item(2)))
        assertEquals(a, item(postTime = 2))
    }
}
