/*
 * Requests runtime permissions and turns the callback into a suspending result. requestPermission
 * returns at once when the permission is held or no activity is available. Otherwise it parks a
 * continuation under the permission name and asks the system. The dispatcher, which this helper
 * joins as a listener at construction, calls onPermissionResult, which removes and resumes that
 * continuation. showRationale offers a dialog that leads to the app's system settings page.
 */
package app.launcher

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.App
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

enum class PermissionResult { GRANTED, DENIED, DENIED_FOREVER }

/** Runtime permissions: asks through the current activity and waits for its answer. */
class PermissionHelper(private val context: Context, private val ioDispatcher: IoDispatcher) : IoDispatcher.TimeListener {
    /**
     * One waiting continuation per permission name, filled by requestPermission and emptied by the
     * result or by cancellation.
     */
    private val pending = HashMap<String, CancellableContinuation<PermissionResult>>()

    init {
        ioDispatcher.addListener(this)
    }

    fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasCalendarPermission() = hasPermission(Manifest.permission.READ_CALENDAR)

    suspend fun requestPermission(permission: String): PermissionResult {
        if (hasPermission(permission)) return PermissionResult.GRANTED
        val activity = ioDispatcher.activity ?: return PermissionResult.DENIED
        return suspendCancellableCoroutine { continuation ->
            pending[permission] = continuation
            // A cancelled request drops its entry, so a late result finds nothing and returns
            // false.
            continuation.invokeOnCancellation { pending.remove(permission) }
            ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_PERMISSION)
        }
    }

    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        // Permissions with no waiting request return false, leaving the result to other listeners.
        val continuation = pending.remove(permission) ?: return false
        continuation.resume(when {
            granted -> PermissionResult.GRANTED
            // After a denial, a true rationale flag means the system will ask again (DENIED);
            // false means it will not (DENIED_FOREVER).
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) -> PermissionResult.DENIED
            else -> PermissionResult.DENIED_FOREVER
        })
        // True marks the result as handled by this helper.
        return true
    }

    /** Explains why [permission] is needed and offers the app's system settings to grant it. */
    fun showRationale(app: App, permission: String, message: Int) {
        app.dialogManager.show { builder ->
            builder.setSummaryRes(message)
            builder.setPositiveButtonRes(R.string.button_open_settings) { dialog, _ ->
                dialog.dismiss()
                // A "package" URI with the app's own package opens its app-details settings;
                // NEW_TASK is set because the helper's context need not be an activity.
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    companion object {
        /**
         * The request code passed with every requestPermissions call.
         */
        const val REQUEST_PERMISSION = 5405
    }
}
