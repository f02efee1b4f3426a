package dralalio.launcher.dialog

import android.app.Activity
import android.content.Context
import dralalio.launcher.text.FontPickerDialog

/**
 * Shows one dialog at a time on the resumed container; models shown meanwhile wait in order.
 * BaseActivity calls [attach] on resume and [detach] on pause.
 */
class DialogManager(private val context: Context) {
    private var container: DialogContainer? = null
    private var dialog: DialogBase<*>? = null
    private val pending = ArrayDeque<DialogModel>()

    fun attach(container: DialogContainer) {
        this.container = container
        showPending()
    }

    fun detach(container: DialogContainer) {
        if (this.container === container) this.container = null
    }

    /** Sets the current dialog; null drops it, so the next pending model may show. */
    fun setDialog(dialog: DialogBase<*>?) {
        this.dialog = dialog
    }

    fun showPending() {
        val container = container ?: return
        while (dialog == null && pending.isNotEmpty()) show(pending.removeFirst().createViewHolder(container), true)
    }

    fun show(model: DialogModel) {
        pending.add(model)
        showPending()
    }

    /** Shows a built dialog at once: on top of the current one when [immediate], else in its place. */
    fun show(dialog: DialogBase<*>, immediate: Boolean) {
        val current = this.dialog
        this.dialog = dialog
        if (!immediate) current?.dismiss()
        dialog.onShow()
    }

    fun show(block: (ActionDialog.Builder) -> Unit) = show(ActionDialog(context, true, block))

    fun showDialog(action: DialogRequest.Action) = show(DialogRequest(context, action))

    fun isQueued(model: DialogModel) = model in pending || dialog?.model === model

    internal fun remove(dialog: DialogBase<*>) {
        if (this.dialog !== dialog) return
        this.dialog = null
        showPending()
    }

    companion object {
        fun show(activity: Activity, block: (FontPickerDialog.Options.FontPickerBuilder) -> Unit) =
            (activity as DialogContainer).dialogManager.show(FontPickerDialog.Options(block))
    }
}
