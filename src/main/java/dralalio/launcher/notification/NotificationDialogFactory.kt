package dralalio.launcher.notification

import android.content.Context
import android.text.format.DateUtils
import common.AppEntry
import dralalio.launcher.core.LauncherCore

/** What the notification dialogs need: the app labels, the dialog manager and the store's history. */
class NotificationDialogFactory(core: LauncherCore) {
    class Label(val text: CharSequence?)

    inner class AppLabels {
        /** The app of [packageName] with [name] after its label; empty when the app is not installed. */
        fun resolve(name: String, packageName: String): List<Label> {
            val entry = AppEntry(context, packageName)
            return if (entry.isInstalled()) listOf(Label("${entry.label()}: $name")) else emptyList()
        }
    }

    val context: Context = core.context
    val labels = AppLabels()
    val dialogs = core.dialogManager
    val history: List<NotificationHistoryEntry> get() = NotificationListener.instance?.store?.history?.toList().orEmpty()
}

class TimestampFormatter(private val context: Context, private val time: Long, private val includeDate: Boolean) {
    fun format(): String = DateUtils.formatDateTime(context, time,
        DateUtils.FORMAT_SHOW_TIME or if (includeDate) DateUtils.FORMAT_SHOW_DATE else 0)
}
