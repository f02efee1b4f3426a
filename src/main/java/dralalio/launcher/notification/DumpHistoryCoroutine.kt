/*
 * Builds a text dump of the factory's notification history and shows it in a dialog with one
 * button. Each entry's title is looked up through the factory's labels on the IO dispatcher, then
 * the entry is written with a time-only timestamp.
 */
package dralalio.launcher.notification

import dralalio.launcher.R
import dralalio.launcher.dialog.DialogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DumpHistoryCoroutine(
    private val factory: NotificationDialogFactory,
) {
    suspend fun run() {
        val historyBuilder = StringBuilder()

        for (notification in factory.history) {
            // The first resolved label's text replaces the title; an empty result or null text
            // keeps notification.title.
            val title = withContext(Dispatchers.IO) {
                factory.labels.resolve(
                    name = notification.title,
                    packageName = notification.packageName,
                ).firstOrNull()?.text ?: notification.title
            }

            historyBuilder.append(
                TimestampFormatter(
                    context = factory.context,
                    time = notification.time,
                    includeDate = false,
                ).format()
            )
            historyBuilder.append(" ")
            historyBuilder.append(title)
            historyBuilder.append(" - ")
            historyBuilder.append(notification.text)
            // Separates entries with a blank line, so the dump also ends with one.
            historyBuilder.append("\n\n")
        }

        factory.dialogs.show { dialogContent ->
            dialogContent.setSummary("Notification history")
            dialogContent.setMessage(
                historyBuilder.toString(),
            )
            dialogContent.setMessageResWithButtons(R.string.button_okay)
        }
    }
}
