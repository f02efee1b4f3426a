package dralalio.launcher.dialog

import android.app.Activity
import android.content.Context
import app.launcher.FirstStartDialog
import dralalio.launcher.text.FontPickerDialog

/**
 * Shows one dialog at a time on the resumed container; models shown meanwhile wait in order.
 * BaseActivity calls [attach] on resume and [detach] on pause, which drops the dialog shown on the paused container.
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
        if (dialog?.dialogContainer === container) setDialog(null)
    }

    /**
     * Sets the current dialog; null drops the shown one off the screen (dismissed), so the next
     * pending model may show. The first-start sheet stays until its terms are accepted. When the
     * activity is recreated (a new font, a rotation), the dropped one goes with it and shows again
     * on the next.
     */
    fun setDialog(dialog: DialogBase<*>?) {
        val current = this.dialog
        val recreated = current?.dialogContainer?.activity?.isChangingConfigurations == true
        if (current is FirstStartDialog && !recreated) return
        this.dialog = dialog
        if (recreated) pending.addFirst(current!!.source) else current?.dismiss()
    }

    fun showPending() {
        val container = container ?: return
        while (dialog == null && pending.isNotEmpty()) pending.removeFirst().let { model ->
            show(model.createViewHolder(container).apply { source = model }, true)
        }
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

    fun isQueued(model: DialogModel) = model in pending || dialog?.source === model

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
