/*
 * Fills the dialog_confirm sheet from an ActionDialog once, in the constructor, and hides each
 * text, icon and button whose value is null. The buttons and the checkbox call the model's actions
 * with this dialog as the first argument. Dismissal happens in two stages: onDismiss runs the
 * model's dismissAction, and removeViews later tells any listener that was passed to
 * dismiss(listener).
 */
package dralalio.launcher.dialog

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication

/** Shows an [ActionDialog]'s fields in a dimmed bottom sheet; each button runs its action, then dismisses. */
class ConfirmDialog(container: DialogContainer, model: ActionDialog) :
    DimmedBottomSheetDialog<ActionDialog>(container, model, R.layout.dialog_confirm) {
    val themedContext: Context get() = context
    /**
     * Set only by dismiss(listener) and read in removeViews; a later call replaces an earlier
     * listener.
     */
    private var dismissListener: ActionDialog.OnDismissListener? = null

    init {
        val sheet = getBottomSheetGroup()
        sheet.findViewById<TextView>(R.id.dialog_title).apply { text = model.title; isAllCaps = model.titleAllCaps }
        // Where the disable label takes the second button, the offer's text shows as the message.
        sheet.findViewById<TextView>(R.id.dialog_message).show(model.message ?: model.negativeText?.takeIf { model.summary != null })
        sheet.findViewById<ImageView>(R.id.dialog_icon).apply {
            setImageDrawable(model.icon)
            // The icon shows only when the model asks for it and also supplies one.
            visibility = if (model.iconVisible && model.icon != null) View.VISIBLE else View.GONE
        }
        sheet.findViewById<ImageView>(R.id.dialog_header_icon).apply {
            setImageDrawable(model.headerIcon)
            visibility = if (model.headerIcon != null) View.VISIBLE else View.GONE
        }
        bindButton(sheet.findViewById(R.id.button_primary), model.positiveText, model.positiveAction)
        // summary, when set, replaces negativeText as this button's label; in that case the
        // message line above shows negativeText if message is null.
        bindButton(sheet.findViewById(R.id.button_secondary), model.summary ?: model.negativeText, model.negativeAction)
        // neutralText takes priority; if it is absent, a neutralLabelRes of 0 means no label, and
        // the neutral button stays hidden.
        bindButton(sheet.findViewById(R.id.button_neutral), model.neutralText
            ?: if (model.neutralLabelRes != 0) context.getText(model.neutralLabelRes) else null, model.neutralAction)
        sheet.findViewById<CheckBox>(R.id.dialog_checkbox).apply {
            visibility = if (model.checkChangedAction != null) View.VISIBLE else View.GONE
            // The checkbox is visible only when there is a checkChangedAction; on each change the
            // listener reads the action again.
            setOnCheckedChangeListener { _, checked -> model.checkChangedAction?.invoke(this@ConfirmDialog, checked) }
        }
        // Clearing the container's click listener means taps on the container no longer do
        // anything.
        if (!model.cancelableOnTouch) getContainer().setOnClickListener(null)
    }

    /**
     * Only null hides the view; an empty string still shows it.
     */
    private fun TextView.show(value: CharSequence?) {
        text = value
        visibility = if (value != null) View.VISIBLE else View.GONE
    }

    private fun bindButton(button: TextView, label: CharSequence?, action: ((ConfirmDialog, View) -> Unit)?) {
        button.show(label)
        // The action runs before dismiss, so it can still use the open dialog; the button
        // dismisses even when there is no action.
        button.setOnClickListener {
            action?.invoke(this, it)
            dismiss()
        }
    }

    fun getOwner(): AppComponent = LauncherApplication.getOrCreateComponent(context)

    /** Dismisses; [listener] is told once the views are removed. */
    fun dismiss(listener: ActionDialog.OnDismissListener) {
        dismissListener = listener
        dismiss()
    }

    /**
     * DialogBase.dismiss calls this only once, so dismissAction also runs at most once.
     */
    override fun onDismiss() {
        super.onDismiss()
        model.dismissAction?.invoke(this)
    }

    /**
     * The listener is told only after the views are removed, not at the moment dismiss is called.
     */
    override fun removeViews() {
        super.removeViews()
        dismissListener?.onDismissed()
    }
}
