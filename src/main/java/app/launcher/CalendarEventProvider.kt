/*
 * Keeps the calendar events of roughly the next two days and publishes, as cachedRange, those
 * whose shown span covers the current time, notifying the host when that range changes.
 * Construction registers for preference changes, activity results, time ticks and calendar
 * provider broadcasts, then starts a load; unregister removes them again. updateEventCache loads
 * events on the IO dispatcher and then calls refreshRange. onTimeChanged decides on each tick
 * whether to reload or only recompute from the cached list. Without calendar permission, loading
 * is skipped and a permission tip is requested instead.
 */
package app.launcher

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.provider.CalendarContract.Instances
import dralalio.launcher.R
import dralalio.launcher.core.Launcher
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("TooManyFunctions")
class CalendarEventProvider(private val host: HostCallback, private val launcher: Launcher) : BroadcastReceiver(),
    IoDispatcher.TimeListener, PermissionListener, ActivityResultListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val repository: EventRepository = launcher.eventRepository()

    /**
     * Guards registration so the receiver is registered at most once and unregistered only while
     * registered; Android throws when unregistering a receiver that is not registered.
     */
    private var registered = false

    /**
     * Null while no cached event's span covers the current time; changed only through
     * refreshRange.
     */
    var cachedRange: EventRange? = null
        private set

    /**
     * Once a tick passes this time, onTimeChanged reloads events instead of recomputing the range.
     */
    private var nextUpdate = 0L

    /**
     * Last loaded list; it stays empty until a load completes.
     */
    private var events: List<CalendarEvent> = emptyList()

    init {
        launcher.preferences().registerOnSharedPreferenceChangeListener(this)
        launcher.activityResults().addListener(this)
        launcher.timeTickReceiver().addListener(this)
        registerReceiver()
        updateEventCache()
    }

    private fun registerReceiver() {
        if (!registered) {
            val filter = IntentFilter(Intent.ACTION_PROVIDER_CHANGED)
            filter.addDataScheme("content")
            // Matches provider-change broadcasts whose data URI has the content scheme and this
            // calendar authority; a null port means any port.
            filter.addDataAuthority("com.android.calendar", null)
            context.registerReceiver(this, filter)
            registered = true
        }
    }

    private fun unregisterReceiver() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    private fun refreshRange(time: Long) {
        val range = findEventRange(events, time)
        // The host is notified only when the new range is not equal to the cached one, so ticks
        // that yield the same range stay silent.
        if (cachedRange != range) {
            cachedRange = range
            host.notifyChanged()
        }
    }

    private val context get() = launcher.context

    /**
     * next is the smallest span start, span end or event start that is not before time. Example:
     * at 10:00, a timed event from 14:00 to 15:00 has a span from 02:00 to 15:00, which covers
     * 10:00; the candidates are 15:00 and 14:00, so the range holds that event with next 14:00.
     */
    private fun findEventRange(events: List<CalendarEvent>, time: Long): EventRange? {

        if (events.isEmpty()) return null

        val foundEvents = mutableListOf<CalendarEvent>()

        var next = Long.MAX_VALUE

        for (span in events.map { EventSpan(it) }) {

            if (span.startMillis <= time && span.endMillis > time) {
                foundEvents.add(span.event)
            }

            if (time <= span.startMillis && next > span.startMillis) {
                next = span.startMillis
            }

            if (time <= span.endMillis && next > span.endMillis) {
                next = span.endMillis
            }

            if (time <= span.event.start && next > span.event.start) {
                next = span.event.start
            }
        }

        // The result is null when no span covers time, even if a later boundary was found.
        if (foundEvents.isEmpty()) return null

        return EventRange(context, launcher.timeTickReceiver(), foundEvents, next)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun unregister() {
        launcher.preferences().unregisterOnSharedPreferenceChangeListener(this)
        launcher.activityResults().removeListener(this)
        launcher.timeTickReceiver().removeListener(this)
        launcher.tips().requestTip(OnboardingStep.GRANT_CALENDAR_PERMISSION, this)
        unregisterReceiver()
    }

    fun updateEventCache() {

        // Without permission the cached events are kept and no load starts.
        if (!launcher.permissions().hasCalendarPermission()) {
            launcher.tips().requestTip(OnboardingStep.GRANT_CALENDAR_PERMISSION, this)
            return
        }

        launcher.launch {
            val calendar = Calendar.getInstance()

            // The window runs from now to two days ahead, and nextUpdate is one day ahead: Mon
            // 09:30 gives nextUpdate Tue 09:30 and end Wed 09:30.
            val start = calendar.timeInMillis
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            nextUpdate = calendar.timeInMillis
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            val end = calendar.timeInMillis

            // The query runs on the IO dispatcher, and its result is assigned back in the
            // launcher's coroutine.
            events = withContext(Dispatchers.IO) { repository.loadEvents(start, end) }

            // with such events, reload at the start of the next day instead
            if (events.any { it.status != Instances.STATUS_TENTATIVE }) {
                // Starts again from the load time, clears its time of day and adds one day, which
                // moves nextUpdate earlier than the plain one-day value.
                calendar.timeInMillis = start
                calendar.clearTimeOfDay()
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                nextUpdate = calendar.timeInMillis
            }

            refreshRange(start)
        }
    }

    override fun isTipNeeded(step: OnboardingStep): Boolean {
        require(step == OnboardingStep.GRANT_CALENDAR_PERMISSION)
        // The tip is needed only when tips are shown, calendar events are enabled (false by
        // default) and the permission is still missing. Any other step fails the require.
        return launcher.settings().tips().isShown() &&
            launcher.preferences().getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false) &&
            !launcher.permissions().hasCalendarPermission()
    }

    /**
     * Nothing happens while no events are cached, or before the cached range ends; with events but
     * no range, each tick checks whether one has started. Past nextUpdate the events are reloaded;
     * otherwise the range is recomputed from the cached list.
     */
    override fun onTimeChanged(time: Long) {
        val range = cachedRange
        // && binds tighter than ||. Example: with a range ending at 15:00 and nextUpdate at Tue
        // 00:00, a tick at 15:00 passes this check and recomputes the range.
        if (range == null && events.isNotEmpty() || range != null && time >= range.end) {
            // The comparison is strict, so a tick exactly at nextUpdate recomputes rather than
            // reloads.
            if (time > nextUpdate) {
                updateEventCache()
            } else {
                refreshRange(time)
            }
        }
    }

    override fun createPermissionTip(step: OnboardingStep, action: OnboardingDialog.DialogAction): OnboardingDialog {
        require(step == OnboardingStep.GRANT_CALENDAR_PERMISSION)
        return OnboardingDialog(
            action = action,
            titleId = R.string.dialog_permission_required_calendar_appointments,
            positiveButtonLabelId = R.string.button_grant_permission,
            icon = R.drawable.ic_event_24dp,
            onPositiveButtonClick = { _, _ ->
                launcher.launch {
                    // Only a result other than GRANTED clears the repository cache.
                    if (launcher.permissions()
                            .requestPermission(Manifest.permission.READ_CALENDAR) != PermissionResult.GRANTED
                    ) {
                        repository.clearCache()
                    }
                }
            }
        )
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permission: String,
        granted: Boolean
    ) = if (permission == Manifest.permission.READ_CALENDAR) {
        // The event cache is reloaded whether or not the permission was granted, and returning
        // true claims the result; results for other permissions return false.
        launcher.tips().requestTip(OnboardingStep.GRANT_CALENDAR_PERMISSION, this)
        updateEventCache()
        true
    } else {
        false
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent is accepted; any other action fails the require.
        require(intent == null || intent.action == Intent.ACTION_PROVIDER_CHANGED)
        updateEventCache()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Only the calendar ID filter key triggers a reload; all other keys are ignored.
        when (key) {
            "dralalio.launcher.key.CALENDAR_ID_FILTER" -> updateEventCache()
        }
    }

    /** The time span in which an event is shown: from some hours before its start until its end. */
    inner class EventSpan(val event: CalendarEvent) {
        /**
         * All-day events are shown 6 hours before their start and timed events 12 hours before.
         * For example, a timed event starting at 14:00 has startMillis at 02:00.
         */
        val startMillis: Long
        val endMillis: Long

        init {
            if (event.isAllDay) {
                // 6 hours ahead
                startMillis = event.start - 21_600_000L
                endMillis = event.end
            } else {
                // 12 hours ahead
                startMillis = event.start - 43_200_000L
                endMillis = event.end
            }
        }
    }

    companion object
}
