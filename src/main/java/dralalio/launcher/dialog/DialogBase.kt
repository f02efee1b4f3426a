package dralalio.launcher.dialog

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

abstract class DialogBase<DM : DialogModel>(val dialogContainer: DialogContainer, val model: DM) : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
    val context: Context get() = dialogContainer.context
    /** The model this dialog was made from: [model], or one that builds another (a tip's sheet). */
    internal var source: DialogModel = model
    private var closed = false

    open fun onShow() {}

    open fun onDismiss() {}

    /** Runs once: later calls (e.g. root click, then the hidden state) do nothing. */
    fun dismiss() {
        if (closed) return
        closed = true
        onDismiss()
        cancel()
        dialogContainer.dialogManager.remove(this)
    }
}

typealias SheetDialog<DM> = SheetDialogBase<DM>
