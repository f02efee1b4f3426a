/*
 * Opens a media app through its session PendingIntent or a plain launch Intent, scaling up from
 * the tapped view. RtlUtils reports whether the default locale lays out right to left.
 */
package dralalio.launcher.util

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import common.ErrorReporter
import java.util.Locale

/** Opens a media app: its session activity, or its launcher activity. */
object MediaLauncher {
    fun launchSessionActivity(context: Context, intent: PendingIntent?, options: Bundle?, view: View) =
        LauncherUtils.sendPendingIntent(context, view, intent, null, options ?: ActivityOptionsHelper.fromView(view))

    fun launchIntent(context: Context, intent: Intent, view: View) {
        try {
            // NEW_TASK is added because the context may not be an activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), ActivityOptionsHelper.fromView(view))
        } catch (e: ActivityNotFoundException) {
            // An app that cannot be found gets an error shown instead of a crash.
            ErrorReporter.showActivityNotFound(context)
        }
    }
}

object RtlUtils {
    /**
     * Based on the default locale, not on the view's own layout direction.
     */
    val isRtl get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
