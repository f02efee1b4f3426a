/*
 * Checks calendar, intent, widget-info and JSON helpers under Robolectric. Julian day numbers are
 * compared with java.time, clearing the time of day is checked, and so are the new-task intent
 * flags, the hidden-from-picker feature bit and a BooleanArray JSON round trip.
 */
package app.launcher

import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import kotlinx.serialization.json.Json
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.temporal.JulianFields
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    @Test
    fun julianDayMatchesCalendarDate() {
        // 1 January 2000 is Julian day 2451545. The list adds a leap day, the day after it and a
        // year end. monthValue - 1 converts to the calendar's zero-based month.
        assertEquals(2451545, GregorianCalendar(2000, Calendar.JANUARY, 1).toJulianDay())
        listOf(LocalDate.of(2024, 2, 29), LocalDate.of(2024, 3, 1), LocalDate.of(1999, 12, 31)).forEach {
            assertEquals(it.getLong(JulianFields.JULIAN_DAY).toInt(), GregorianCalendar(it.year, it.monthValue - 1, it.dayOfMonth).toJulianDay())
        }
    }

    @Test
    fun clearTimeOfDayKeepsDate() {
        val c = GregorianCalendar(2021, Calendar.JUNE, 15, 13, 45, 30).apply { set(Calendar.MILLISECOND, 123) }
        c.clearTimeOfDay()
        assertEquals(GregorianCalendar(2021, Calendar.JUNE, 15).timeInMillis, c.timeInMillis)
    }

    @Test
    fun newTaskFlagsAddTaskOnHomeOnlyForTaskRoot() {
        val base = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // With no argument, addNewTaskFlags also adds FLAG_ACTIVITY_TASK_ON_HOME. Passing false
        // leaves only the clear-task and new-task flags.
        assertEquals(base or Intent.FLAG_ACTIVITY_TASK_ON_HOME, Intent().addNewTaskFlags().flags)
        assertEquals(base, Intent().addNewTaskFlags(false).flags)
    }

    @Test
    fun widgetFeatureBitHidesFromPicker() {
        // 3 sets bit 2 and 1 does not, so only the first info counts as hidden from the picker.
        assertTrue(AppWidgetProviderInfo().apply { widgetFeatures = 3 }.isHiddenFromPicker)
        assertFalse(AppWidgetProviderInfo().apply { widgetFeatures = 1 }.isHiddenFromPicker)
    }

    @Test
    fun booleanArrayRoundTripsThroughJson() {
        // Indices 0, 3, 6 … 24 are true, so both values appear. The encoding must be a plain JSON
        // boolean array, and "[]" must decode to an empty array.
        val array = BooleanArray(25) { it % 3 == 0 }
        val json = Json.encodeToString(BooleanArraySerializer, array)
        assertEquals(array.joinToString(",", "[", "]"), json)
        assertArrayEquals(array, Json.decodeFromString(BooleanArraySerializer, json))
        assertArrayEquals(BooleanArray(0), Json.decodeFromString(BooleanArraySerializer, "[]"))
    }
}
