/*
 * Scans the text with three platform patterns in turn, keeping each distinct match once in
 * first-found order. It then wraps each match in an immutable activity PendingIntent.
 */
package dralalio.launcher.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Patterns

/** Finds links, phone numbers and e-mail addresses in a notification's text and offers them as actions. */
object SmartActionExtractor {
    fun extract(text: CharSequence, time: Long, context: Context): List<NotificationAction> {
        val found = LinkedHashMap<String, Intent>()
        Patterns.EMAIL_ADDRESS.matcher(text).run { while (find()) group().let { found[it] = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it")) } }
        Patterns.WEB_URL.matcher(text).run { while (find()) group().takeIf { url -> found.keys.none { url in it } }?.let { found[it] = Intent(Intent.ACTION_VIEW, Uri.parse(if ("://" in it) it else "https://$it")) } }
        Patterns.PHONE.matcher(text).run { while (find()) group().let { found[it] = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")) } }
        return found.entries.mapIndexed { i, (label, intent) ->
            val pending = PendingIntent.getActivity(context, (time + i).toInt(), intent, PendingIntent.FLAG_IMMUTABLE)
            NotificationAction("extracted:$i", pending, label, null)
        }
    }
}
