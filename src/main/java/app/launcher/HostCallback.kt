package app.launcher

/** The home row that shows the calendar events; redraws on [notifyChanged]. */
interface HostCallback {
    fun notifyChanged()
}
