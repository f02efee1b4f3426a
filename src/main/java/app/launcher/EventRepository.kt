/*
 * Queries the calendar provider for event instances between two times, sorted by start, and keeps
 * the last result.
 */
package app.launcher

import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.provider.CalendarContract.Instances

/** Loads calendar instances, restricted to the calendars of CALENDAR_ID_FILTER when it is set. */
class EventRepository(private val context: Context, private val preferences: SharedPreferences) {
    /** The last loaded events, dropped by [clearCache]. */
    var cachedEvents: List<CalendarEvent> = emptyList()
        private set

    fun loadEvents(start: Long, end: Long): List<CalendarEvent> {
        val uri = Instances.CONTENT_URI.buildUpon().also {
            ContentUris.appendId(it, start)
            ContentUris.appendId(it, end)
        }.build()
        // An unset or empty filter gives no selection, so instances from every calendar are
        // returned.
        val ids = preferences.getStringSet("dralalio.launcher.key.CALENDAR_ID_FILTER", null).orEmpty().toTypedArray()
        // One placeholder per id, bound through the selection args: two ids give "calendar_id IN
        // (?,?)" with the column name from Instances.
        val selection = if (ids.isEmpty()) null else ids.joinToString(",", "${Instances.CALENDAR_ID} IN (", ")") { "?" }
        val projection = arrayOf(Instances.BEGIN, Instances.END, Instances.ALL_DAY, Instances.STATUS)
        val events = mutableListOf<CalendarEvent>()
        // A null cursor leaves the list empty, and use closes the cursor. Columns are read by
        // position, in projection order.
        context.contentResolver.query(uri, projection, selection, ids.takeIf { it.isNotEmpty() }, "${Instances.BEGIN} ASC")?.use { c ->
            while (c.moveToNext()) events += CalendarEvent(c.getLong(0), c.getLong(1), c.getInt(2) != 0, c.getInt(3))
        }
        // The cache is overwritten even by an empty result.
        cachedEvents = events
        return events
    }

    fun clearCache() {
        cachedEvents = emptyList()
    }
}
