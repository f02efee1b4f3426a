/*
 * Answers a notification from its chips. Opening fires its content intent, and sending fills the
 * reply action's remote inputs and fires that action's intent.
 */
package dralalio.launcher.notification

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.util.LauncherUtils

/** Sends chip replies through a notification's reply action; opening a reply opens the conversation. */
class ReplyHandler(private val context: Context) {
    fun openReply(reply: ViewModel.Reply): Boolean =
        LauncherUtils.sendPendingIntent(context, null, reply.item.getNotification().contentIntent, null)

    fun sendReply(reply: ViewModel.Reply, text: CharSequence) {
        val inputs = reply.action.remoteInputs
        // The same text goes under every remote input's result key.
        val results = Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, text) } }
        val intent = Intent().addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        RemoteInput.addResultsToIntent(inputs, intent, results)
        try {
            reply.action.actionIntent.send(context, 0, intent)
        } catch (e: PendingIntent.CanceledException) {
            // A cancelled action intent is reported through the error reporter instead of being
            // thrown.
            common.ErrorReporter.showError(context, e)
        }
    }
}
