package dralalio.launcher.dialog

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner

/** The activity side a dialog is shown on (implemented by ui.BaseActivity). */
interface DialogContainer : LifecycleOwner {
    val activity: Activity
    val context: Context
    val rootView: ViewGroup
    val dialogManager: DialogManager

    fun show(block: (ActionDialog.Builder) -> Unit) = dialogManager.show(block)
}
