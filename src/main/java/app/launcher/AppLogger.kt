/*
 * Routes error logging and user-facing error toasts. Every logging entry point funnels into
 * LoggingSetup.log at error priority. That call hands the throwable and message to each planted
 * tree in order, so with no tree planted nothing is written. report both logs and shows the
 * generic error toast. Each show helper toasts one fixed string for a short duration.
 */
package app.launcher

import android.content.Context
import android.util.Log
import android.widget.Toast
import dralalio.launcher.R

/** The app's one logger; ErrorReporter and common.AppLogger/ErrorReporter name it too. */
object AppLogger {
    fun log(e: Throwable, message: String? = null) = LoggingSetup.log(Log.ERROR, e, message)

    fun report(context: Context, e: Throwable, message: String? = null) {
        log(e, message)
        showError(context)
    }

    fun logError(e: Throwable) = log(e)
    fun logException(e: Throwable, message: String? = null) = log(e, message)
    fun e(e: Throwable) = log(e)
    fun error(e: Throwable, message: String?) = log(e, message)

    fun showError(context: Context, e: Throwable) = report(context, e)
    fun showError(context: Context) = toast(context, R.string.error_unknown)
    fun showShortcutError(context: Context) = toast(context, R.string.error_shortcut_start)
    fun showAppDetailsError(context: Context) = toast(context, R.string.error_app_details)
    fun showActivityNotFound(context: Context) = toast(context, R.string.error_activity_not_found)
    fun showLocationUnavailable(context: Context) = toast(context, R.string.error_location_unavailable)

    private fun toast(context: Context, text: Int) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

typealias ErrorReporter = AppLogger

/** The trees log lines go to; none is planted in a release build. */
object LoggingSetup {
    interface Tree {
        fun log(priority: Int, e: Throwable?, message: String?)
    }

    /** Writes to android.util.Log. */
    class DebugLogTree : Tree {
        override fun log(priority: Int, e: Throwable?, message: String?) {
            // The line is the message, or empty when it is null. A stack trace follows on a new
            // line when a throwable is given: message "x" with no throwable prints just "x".
            Log.println(priority, "Launcher", (message ?: "") + (e?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
        }
    }

    /**
     * Trees are kept in planting order. addTree appends without checking, and nothing removes a
     * tree, so a tree planted twice writes each line twice.
     */
    private val trees = ArrayList<Tree>()

    fun addTree(tree: Tree) {
        trees.add(tree)
    }

    fun log(priority: Int, e: Throwable?, message: String?) = trees.forEach { it.log(priority, e, message) }
}

fun logErrorWithDefaults(e: Throwable) = e.logError()

typealias ThemeUtils = dralalio.launcher.util.ThemeUtils
