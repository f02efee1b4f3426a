/*
 * Shared helpers: a lazy without locking, a main-thread check, haptic feedback, a suspend retry,
 * and sending a PendingIntent.
 */
package dralalio.launcher.util

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

object LauncherUtils {
    /**
     * A lazy with no synchronization, so it should only be used from one thread.
     */
    fun <T> lazyFast(initializer: () -> T): Lazy<T> = PreferenceHelper.fastLazy(initializer)

    /**
     * Throws IllegalStateException when called off the main thread.
     */
    fun assertMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not on the main thread" }

    fun hapticFeedback(activity: Activity) {
        activity.window.decorView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /** Runs [block] until it succeeds, at most 3 times with a growing pause; the last failure is thrown. */
    suspend fun <T> retry(block: suspend (attempt: Int) -> T): T {
        var attempt = 0
        while (true) {
            try {
                return block(attempt)
            } catch (e: CancellationException) {
                // Cancellation is rethrown at once and never retried.
                throw e
            } catch (e: Exception) {
                if (++attempt >= 3) throw e
                // The pause grows as 1000 ms shifted by the attempt count: 2000 ms after the first
                // failure, 4000 ms after the second. The third failure is thrown.
                delay(1000L shl attempt)
            }
        }
    }

    /** Sends an action's PendingIntent from [view]. */
    fun startIntent(context: Context, view: View?, intent: PendingIntent?) = sendPendingIntent(context, view, intent, null)

    /** False when there is no PendingIntent or it was cancelled. */
    fun sendPendingIntent(
        context: Context, view: View?, intent: PendingIntent?, fillIn: Intent?,
        options: Bundle? = ActivityOptionsHelper.fromView(view)
    ): Boolean {
        if (intent == null) return false
        return try {
            // Sent with request code 0 and no completion callback.
            intent.send(context, 0, fillIn, null, null, null, options)
            true
        } catch (e: PendingIntent.CanceledException) {
            // A cancelled PendingIntent reports false instead of throwing.
            false
        }
    }
}
