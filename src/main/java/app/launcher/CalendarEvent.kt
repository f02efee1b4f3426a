package app.launcher

/** One calendar instance; [status] is the event's CalendarContract status column. */
data class CalendarEvent(val start: Long, val end: Long, val isAllDay: Boolean, val status: Int)
