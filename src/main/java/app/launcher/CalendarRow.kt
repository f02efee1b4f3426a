/*
 * Adds a calendar row to the home list. Its event provider exists only while the calendar-events
 * preference is on. The row listens for preference changes and creates or releases the provider as
 * the flag flips. Binding formats each cached event's time range on its own line.
 */
package app.launcher

import android.content.SharedPreferences
import android.text.format.DateUtils
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.Launcher

/** The home screen's calendar row: holds the event provider while CALENDAR_EVENTS_ENABLED is on and lists the active events. */
class CalendarRow(private val launcher: Launcher) : AdapterItem(launcher, 2), HostCallback,
    SharedPreferences.OnSharedPreferenceChangeListener {
    private var provider: CalendarEventProvider? = null

    /**
     * Null when no provider exists or the provider has no cached range, and the title is then set
     * to null.
     */
    val range: EventRange? get() = provider?.cachedRange

    init {
        launcher.preferences.registerOnSharedPreferenceChangeListener(this)
        update()
    }

    private fun update() {
        val enabled = launcher.preferences.getBoolean(CALENDAR_EVENTS_ENABLED, false)
        // Only a change of state acts: an enabled flag with a provider present, or a disabled flag
        // with none, changes nothing.
        if (enabled && provider == null) {
            provider = CalendarEventProvider(this, launcher)
        } else if (!enabled && provider != null) {
            provider?.unregister()
            provider = null
            // Turning the flag off redraws the home screen so the row drops its old events.
            notifyChanged()
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (key == CALENDAR_EVENTS_ENABLED) update()
    }

    override fun notifyChanged() {
        launcher.screenHost.currentScreen.let { if (it is HomeScreen) it.onRefresh() }
    }

    override fun onBindViewHolderInternal(holder: ItemAdapter.ViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.title).text = range?.events?.joinToString("\n") {
            // All-day events are formatted in UTC without times, other events with their times.
            DateUtils.formatDateRange(launcher.context, it.start, it.end, if (it.isAllDay) DateUtils.FORMAT_UTC else DateUtils.FORMAT_SHOW_TIME)
        }
    }

    companion object {
        const val CALENDAR_EVENTS_ENABLED = "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED"
    }
}
