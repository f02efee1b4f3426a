package app.launcher

import android.content.Context

/** The events active now and the time of the next change; compared by value. */
class EventRange(context: Context, timeTickReceiver: TimeTickReceiver, val events: List<CalendarEvent>, val end: Long) {
    override fun equals(other: Any?) = other is EventRange && events == other.events && end == other.end

    override fun hashCode() = 31 * events.hashCode() + end.hashCode()
}
