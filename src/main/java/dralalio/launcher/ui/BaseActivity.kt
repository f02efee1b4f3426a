/*
 * The app's base activity. It runs a main-thread coroutine scope and acts as the dialog container
 * for the app component's dialog manager. In onCreate and onResume it sets itself as
 * ioDispatcher.activity, and in onDestroy it clears that slot only if the slot still points to it.
 * Dialogs attach in onResume and detach in onPause. Activity results and permission results go
 * first to ioDispatcher, then to the app's result listeners until one of them handles the event.
 * Changes in system-UI visibility from the decor view are passed to every registered listener.
 */
package dralalio.launcher.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import app.launcher.PermissionListener
import app.launcher.logError
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.DialogContainer
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.dialog.DialogType
import dralalio.launcher.util.ListenerList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The app's activities: a main-thread scope, the dialogs' container, and the app's result listeners. */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope, DialogContainer {
    // A failing job is logged instead of crashing the activity.
    override val coroutineContext = SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, e -> e.logError() }
    /**
     * The component is fetched or created on first use, not when the activity is built.
     */
    val appComponent: AppComponent by lazy { LauncherApplication.getOrCreateComponent(this) }
    val launcher get() = appComponent
    override val activity: Activity get() = this
    override val context: Context get() = this
    override val dialogManager: DialogManager get() = appComponent.dialogManager
    abstract val contentView: ViewGroup
    /**
     * Base flags. applySystemUiFlags adds the fullscreen flag to these.
     */
    open val systemUiFlags: Int get() = 0
    abstract val dialogType: DialogType
    val density get() = resources.displayMetrics.density
    /**
     * Adding the same listener twice still registers it only once.
     */
    private val systemUiListeners = ListenerList<View.OnSystemUiVisibilityChangeListener>()

    /**
     * Returns pixels as a Float, ready for drawing and layout math.
     */
    fun dimensionPixelSize(id: Int) = resources.getDimensionPixelSize(id).toFloat()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Also set here, so a just-created activity is the dispatcher's target before its first
        // resume.
        appComponent.ioDispatcher.activity = this
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            systemUiListeners.forEach { it.onSystemUiVisibilityChange(visibility) }
        }
    }

    override fun onResume() {
        super.onResume()
        // The resumed activity is the one that asks for permissions.
        appComponent.ioDispatcher.activity = this
        // Dialogs are shown in this activity only while it is resumed.
        dialogManager.attach(this)
    }

    override fun onPause() {
        // Detached before super.onPause, so no dialog stays attached to a paused activity.
        dialogManager.detach(this)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the SupervisorJob, which stops every coroutine launched in this scope. The scope
        // cannot start new work after this.
        cancel()
        // The identity check leaves the slot alone if another activity already took it, for
        // example one that resumed before this one was destroyed.
        if (appComponent.ioDispatcher.activity === this) appComponent.ioDispatcher.activity = null
    }

    /**
     * The menu key is handled here only if onMenuKey returns true. Otherwise, and for every other
     * key, the default handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        keyCode == KeyEvent.KEYCODE_MENU && onMenuKey() || super.onKeyDown(keyCode, event)

    open fun onMenuKey(): Boolean = false

    /** Darkens the top and bottom edges so the system bars stay readable. */
    fun initScrims(top: View, bottom: View) {
        // Goes from translucent black at the screen edge to fully transparent toward the middle.
        val colors = intArrayOf(0x66000000, 0)
        top.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
        bottom.background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors)
    }

    fun applySystemUiFlags(hidden: Boolean) {
        // The if is the right operand of or. With hidden false the flags stay systemUiFlags. With
        // hidden true, FULLSCREEN is added.
        window.decorView.systemUiVisibility = systemUiFlags or if (hidden) View.SYSTEM_UI_FLAG_FULLSCREEN else 0
    }

    fun applyStatusBarHidden(hidden: Boolean) {
        if (hidden) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun addSystemUiVisibilityListener(listener: View.OnSystemUiVisibilityChangeListener) {
        systemUiListeners.addListener(listener)
    }

    fun removeSystemUiVisibilityListener(listener: View.OnSystemUiVisibilityChangeListener) {
        systemUiListeners.removeListener(listener)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The dispatcher always sees the result. any then stops at the first listener that returns
        // true.
        appComponent.ioDispatcher.dispatchActivityResult(this, requestCode, resultCode, data)
        appComponent.activityResults().any { it.onActivityResult(this, requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissions.forEachIndexed { i, permission ->
            val granted = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
            appComponent.ioDispatcher.dispatchPermissionResult(this, requestCode, permission, granted)
            // Each permission is dispatched on its own, and only to listeners that implement
            // PermissionListener. The first one that returns true stops the rest.
            appComponent.activityResults().filterIsInstance<PermissionListener>()
                .any { it.onRequestPermissionsResult(this, requestCode, permission, granted) }
        }
    }
}

typealias ClickListener = BaseActivity
