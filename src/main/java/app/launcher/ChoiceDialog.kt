/*
 * Builds a bottom-sheet choice dialog from a DialogBuilder model: radio buttons for the options
 * and checkboxes for the toggles. The title and notice are hidden when unset. Clicks write
 * straight into the builder's value and toggle states. The builder is asked to notify its
 * listeners once, when the sheet is dismissed. A model that is not a DialogBuilder leaves the
 * sheet unfilled.
 */
package app.launcher

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogBuilder
import dralalio.launcher.dialog.DialogContainer
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.DimmedBottomSheetDialog

/** A choice sheet: renders a [DialogBuilder]'s title, notice, options and toggles. */
class ChoiceDialog(container: DialogContainer, model: DialogModel) :
    DimmedBottomSheetDialog<DialogModel>(container, model, R.layout.dialog_choice) {

    init {
        (model as? DialogBuilder<*>)?.let { bind(it) }
    }

    private fun <T> bind(builder: DialogBuilder<T>) {
        val sheet = getBottomSheetGroup()
        showText(sheet.findViewById(R.id.choice_title), builder.title)
        showText(sheet.findViewById(R.id.choice_notice), builder.notice)
        val options = sheet.findViewById<RadioGroup>(R.id.choice_options)
        // With an id the group knows the checked button, and unchecks it when another is picked.
        for (option in builder.options) options.addView(RadioButton(context).apply {
            id = View.generateViewId()
            label(option)
            // The option whose id equals the current value starts checked. When no id matches,
            // none is checked.
            isChecked = option.id == builder.value
            setCompoundDrawablesRelativeWithIntrinsicBounds(option.icon?.invoke(), null, null, null)
            // Only the builder's value changes here. Listeners are not told until dismissal.
            setOnClickListener { builder.value = option.id }
        })
        val toggles = sheet.findViewById<LinearLayout>(R.id.choice_toggles)
        for (toggle in builder.toggles) toggles.addView(CheckBox(context).apply {
            label(toggle)
            isChecked = toggle.checked
            // Each check change is written into the toggle at once, but it too is announced only
            // on dismissal.
            setOnCheckedChangeListener { _, checked -> toggle.checked = checked }
        })
    }

    /** The listeners hear the final selection once, when the sheet closes. */
    override fun onDismiss() {
        super.onDismiss()
        (model as? DialogBuilder<*>)?.notifyChanged()
    }

    private fun CompoundButton.label(item: DialogBuilder.Item<*>) {
        // An explicit label wins. Otherwise the title is used, with the summary on a second line
        // when the summary resource is nonzero.
        text = item.label ?: if (item.summary != 0) "${context.getText(item.title)}\n${context.getText(item.summary)}" else context.getText(item.title)
    }

    private fun showText(view: TextView, resId: Int) {
        // Resource id 0 means no text, so the view is hidden instead.
        if (resId != 0) view.setText(resId) else view.visibility = View.GONE
    }
}
