/*
 * Reads a notification's display texts from its extras, trying the richer key before the plain
 * one, and attaches a relative time label when the notification has a time to show.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.text.format.DateUtils

/** The texts of a notification as shown in its rows. */
class NotificationContent(private val item: NotificationItem) {
    private val extras get() = item.getExtras()

    inner class TimeLabel(private val time: Long) {
        private var shown: CharSequence? = null

        private fun label(now: Long) = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS)

        // Stores what it returned for hasChanged, so before the first call hasChanged is always
        // false.
        fun text(): CharSequence = label(System.currentTimeMillis()).also { shown = it }
        /** True once the label for [now] differs from the one last shown. */
        fun hasChanged(now: Long) = shown != null && label(now).toString() != shown.toString()
    }

    /**
     * No label when the post time is zero or less, or the notification turns its time off. A
     * missing EXTRA_SHOW_WHEN counts as shown.
     */
    private val timeLabel = item.getWhen().takeIf { it > 0 && extras.getBoolean(Notification.EXTRA_SHOW_WHEN, true) }?.let { TimeLabel(it) }

    fun title(): CharSequence? = extras.getCharSequence(Notification.EXTRA_SUB_TEXT) ?: extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
    fun subtitle(): CharSequence? = extras.getCharSequence(Notification.EXTRA_TITLE_BIG) ?: extras.getCharSequence(Notification.EXTRA_TITLE)
    fun text(): CharSequence = extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""
    fun timeLabel(): TimeLabel? = timeLabel
}
