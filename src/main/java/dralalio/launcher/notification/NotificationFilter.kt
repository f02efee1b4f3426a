package dralalio.launcher.notification

/** Keeps the launcher's own notifications out of the store. */
class NotificationFilter(private val service: NotificationListener) {
    fun matches(item: NotificationItem) = item.getStatusBarNotification().packageName == service.packageName

    fun release() = Unit
}
