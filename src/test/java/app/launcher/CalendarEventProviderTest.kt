/*
 * Runs the home calendar row against a fake calendar content provider registered under the
 * com.android.calendar authority. The fake serves events from the shared rows list and logs each
 * query's selection and arguments in queries, so tests can count loads and inspect filters. The
 * tests cover which events are active at a given time, when clock ticks replace the cached range,
 * reloads on provider-change broadcasts and on calendar id filters, and the READ_CALENDAR
 * permission flow for both grant and refusal.
 */
package app.launcher

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CalendarEventProviderTest {
    class FakeCalendar : ContentProvider() {
        override fun onCreate() = true
        /**
         * Each row holds start, end, the all-day flag as 1 or 0, and status. The selection and
         * arguments are logged before the cursor is built.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            queries += "$selection ${args?.toList()}"
            return MatrixCursor(projection).apply { rows.forEach { addRow(arrayOf<Any>(it.start, it.end, if (it.isAllDay) 1 else 0, it.status)) } }
        }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        /**
         * These lists sit in the companion because Robolectric creates the provider instance, so
         * the provider and the test can only share data through static state.
         */
        val rows = CopyOnWriteArrayList<CalendarEvent>()
        val queries = CopyOnWriteArrayList<String>()
        const val H = 3_600_000L
    }

    private val app = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()
    /**
     * Relative to now: a runs from +1 h to +2 h, allDay from +5 h to +29 h, laterAllDay from +7 h
     * to +31 h, and b from +12.5 h to +14 h.
     */
    private val a = CalendarEvent(now + H, now + 2 * H, false, 0)
    private val allDay = CalendarEvent(now + 5 * H, now + 29 * H, true, 0)
    private val laterAllDay = CalendarEvent(now + 7 * H, now + 31 * H, true, 0)
    private val b = CalendarEvent(now + 25 * H / 2, now + 14 * H, false, 0)
    private lateinit var c: AppComponent

    @Before
    fun setUp() {
        // Clearing comes first because the companion lists outlive each test instance.
        rows.clear(); queries.clear()
        rows += listOf(a, allDay, laterAllDay, b)
        Robolectric.setupContentProvider(FakeCalendar::class.java, "com.android.calendar")
        c = LauncherApplication.getOrCreateComponent(app)
        // These preferences are committed before any activity starts. They accept the terms, set
        // the onboarding flags and enable calendar events.
        c.preferences.edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true).putLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0x3F8)
            .putBoolean(CalendarRow.CALENDAR_EVENTS_ENABLED, true).commit()
    }

    private fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup()
        .newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).get()

    private fun until(cond: () -> Boolean) {
        // Idles the main looper and polls up to 1000 times, sleeping 10 ms between tries. Work
        // that finishes late gets about ten seconds before the final check fails with "timed out".
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
        assertTrue("timed out", cond())
    }

    private fun shown() = (c.screenHost.itemAdapter.items).contains(c.calendarRow)

    /**
     * Reads the row's private provider field by reflection so the test can see its cached range
     * and call onTimeChanged directly.
     */
    private val provider get() = CalendarRow::class.java.getDeclaredField("provider").apply { isAccessible = true }.get(c.calendarRow) as CalendarEventProvider

    /**
     * Searches depth-first for a shown TextView whose text equals the given text.
     */
    private fun find(v: View, text: String): TextView? = when {
        v is TextView && v.text.toString() == text && v.isShown -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun homeShowsActiveEventsAndRedrawsWhenTheProviderChanges() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        start()
        until { c.calendarRow.range != null && shown() }
        // At now, a is active because its 12 h window opened at -11 h, and allDay is active
        // because its 6 h window opened at -1 h. laterAllDay (window opens at +1 h) and b (window
        // opens at +0.5 h) are not active yet.
        assertEquals(listOf(a, allDay), c.calendarRow.range!!.events)
        rows.remove(a)
        app.sendBroadcast(Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar")))
        // Removing a and broadcasting a provider change reloads the events, leaving only allDay.
        until { c.calendarRow.range?.events == listOf(allDay) && shown() }
        rows.clear()
        app.sendBroadcast(Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar")))
        // With no rows left, the range becomes null and the row leaves the adapter.
        until { c.calendarRow.range == null && !shown() }
    }

    @Test
    fun rangeRulesAndTimeTicks() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        start()
        until { c.calendarRow.range != null }
        val p = provider
        // timed events count from 12 h before, all-day ones from 6 h before; the next change is b's span start
        assertEquals(b.start - 12 * H, p.cachedRange!!.end)
        val first = p.cachedRange
        p.onTimeChanged(first!!.end - 1)
        // A tick before the range end keeps the very same cached range object.
        assertSame(first, p.cachedRange)
        p.onTimeChanged(first.end + 60_000)
        // Past +0.5 h, b has entered its window. The next change is a's start at +1 h.
        assertEquals(listOf(a, allDay, b), p.cachedRange!!.events)
        assertEquals(a.start, p.cachedRange!!.end)
        p.onTimeChanged(a.end)
        // At a's end, a drops out and laterAllDay, active since +1 h, is in.
        assertEquals(listOf(allDay, laterAllDay, b), p.cachedRange!!.events)
        p.onTimeChanged(a.end + 60_000)
        assertEquals(allDay.start, p.cachedRange!!.end)
        // Every tick so far has reused the first query.
        assertEquals(1, queries.size)
        // A tick at +25 h leads to a second query.
        p.onTimeChanged(now + 25 * H)
        until { queries.size == 2 }
        // with events loaded but none active yet, a later tick finds the one that has started
        rows.retainAll(listOf(b))
        app.sendBroadcast(Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar")))
        // With only b left and the time at now, b's window from +0.5 h has not opened, so the
        // range is null after the third query.
        until { queries.size == 3 && p.cachedRange == null }
        // b.start - 11 h is +1.5 h, which is inside b's window.
        p.onTimeChanged(b.start - 11 * H)
        assertEquals(listOf(b), p.cachedRange!!.events)
    }

    @Test
    fun calendarIdFilterRestrictsTheQuery() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        start()
        until { queries.size == 1 }
        c.preferences.edit().putStringSet("dralalio.launcher.key.CALENDAR_ID_FILTER", setOf("3")).commit()
        until { queries.size == 2 }
        // The filter becomes a calendar_id IN clause with one placeholder, and the id is passed as
        // its argument.
        assertEquals("calendar_id IN (?) [3]", queries[1])
    }

    @Test
    fun withoutPermissionTheTipAsksOnceAndGrantingLoads() {
        val activity = start()
        until { find(activity.window.decorView, app.getString(R.string.button_grant_permission)) != null }
        app.sendBroadcast(Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar")))
        shadowOf(Looper.getMainLooper()).idle()
        // Without the permission, a provider-change broadcast must not query.
        assertTrue(queries.isEmpty())
        find(activity.window.decorView, app.getString(R.string.button_grant_permission))!!.performClick()
        until { shadowOf(activity).lastRequestedPermission != null }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.READ_CALENDAR), intArrayOf(PackageManager.PERMISSION_GRANTED))
        until { c.calendarRow.range?.events == listOf(a, allDay) && shown() }
        assertNull(find(activity.window.decorView, app.getString(R.string.button_grant_permission)))
    }

    @Test
    fun refusingThePermissionClearsTheCache() {
        val activity = start()
        c.eventRepository().loadEvents(now, now + 48 * H)
        until { find(activity.window.decorView, app.getString(R.string.button_grant_permission)) != null }
        find(activity.window.decorView, app.getString(R.string.button_grant_permission))!!.performClick()
        until { shadowOf(activity).lastRequestedPermission != null }
        // loadEvents put all four fake rows into the repository cache before the permission was
        // answered.
        assertEquals(4, c.eventRepository().cachedEvents.size)
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.READ_CALENDAR), intArrayOf(PackageManager.PERMISSION_DENIED))
        // Denial empties that cache and leaves the row with no range.
        until { c.eventRepository().cachedEvents.isEmpty() }
        assertNull(c.calendarRow.range)
    }
}
