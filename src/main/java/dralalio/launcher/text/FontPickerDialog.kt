/*
 * Two picker sheets built on the dialog module. Options runs its builder block once at
 * construction to fill its lists, and its createViewHolder makes a FontPickerDialog, which reads
 * those lists to draw one radio button per entry, in the entry's own typeface, plus the hint and a
 * row of buttons. A pick goes to the listener. A long-click runs the entry's action and then
 * redraws the whole sheet from the model, so any change the action made to the lists shows at
 * once. NewFontDialog is a confirm sheet that starts the new-font animation on its own sheet.
 */
package dralalio.launcher.text

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.StringRes
import app.launcher.NewFontAnimation
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.dialog.DialogContainer
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.DimmedBottomSheetDialog
import java.io.File

/**
 * The value an entry stands for. It is matched against Options.current with equals, so two
 * FontOptions with the same id, or two FontFileOptions with the same file, count as the same
 * choice.
 */
sealed class FontPickerOption

/** One of the built-in font types. */
data class FontOption(val id: Int) : FontPickerOption()

/** An imported font file. */
data class FontFileOption(val file: File) : FontPickerOption()

/** Told once an imported font has become the active font; its sheet plays the new-font animation. */
class NewFontDialog(context: Context) : ActionDialog(context, true, {
    setSummaryRes(R.string.font_new_active)
    setMessageResWithButtons(R.string.button_great)
}) {
    // The animation starts as soon as the ConfirmDialog is built, on that dialog's sheet group.
    override fun createViewHolder(container: DialogContainer) = ConfirmDialog(container, this).also { dialog ->
        NewFontAnimation.launchAnimation(dialog, dialog.getBottomSheetGroup())
    }
}

/** A sheet listing fonts, each drawn in its own typeface, plus buttons. */
class FontPickerDialog(container: DialogContainer, model: Options) :
    DimmedBottomSheetDialog<FontPickerDialog.Options>(container, model, R.layout.dialog_font_picker) {

    /**
     * Runs during construction, so the sheet is filled before it is shown. A long-click runs bind
     * again later.
     */
    init {
        bind()
    }

    private fun bind() {
        val sheet = getBottomSheetGroup()
        // A null title leaves the header text empty.
        sheet.findViewById<TextView>(R.id.font_picker_title).text = model.title?.let(context::getText)
        val options = sheet.findViewById<RadioGroup>(R.id.font_picker_options)
        // bind can run more than once, so the old buttons are cleared first to avoid duplicates.
        options.removeAllViews()
        for (entry in model.entries) options.addView(RadioButton(context).apply {
            val title = entry.title.resolve(context)
            // A description goes on a second line. For example, title "Serif" with description
            // "Built in" shows as "Serif", then "Built in" below it.
            text = entry.description?.let { "$title\n$it" } ?: title
            typeface = entry.typeface
            // Only entries equal to current are checked. With no current, none are.
            isChecked = entry.option == model.current
            setOnClickListener {
                // A pick goes to the listener, if there is one, before any dismiss.
                model.listener?.invoke(entry.option)
                if (model.dismissOnSelect) dismiss()
            }
            entry.onLongClick?.let { action ->
                setOnLongClickListener {
                    action()
                    // Redraws everything from the model, so an action that edited the entries or
                    // the hint shows its result at once.
                    bind()
                    // Consumes the long-click.
                    true
                }
            }
        })
        val hint = sheet.findViewById<TextView>(R.id.font_picker_hint)
        // A removeHint of 0 means no hint, and the hint view is taken out of the layout.
        hint.visibility = if (model.removeHint != 0) View.VISIBLE else View.GONE
        if (model.removeHint != 0) hint.setText(model.removeHint)
        val buttons = sheet.findViewById<LinearLayout>(R.id.font_picker_buttons)
        buttons.removeAllViews()
        for ((label, action) in model.buttons) buttons.addView(Button(context).apply {
            setText(label)
            setOnClickListener {
                // The sheet is dismissed first, then the button's action runs.
                dismiss()
                action()
            }
        })
    }

    /** A title given as a string resource or as text. */
    private fun Any.resolve(context: Context): CharSequence = if (this is Int) context.getText(this) else this as CharSequence

    /**
     * title holds either a string resource id or a CharSequence. Only the CharSequence form of
     * addOption sets onLongClick.
     */
    class Entry(
        val option: FontPickerOption,
        val title: Any,
        val description: CharSequence?,
        val typeface: Typeface,
        val onLongClick: (() -> Unit)?
    )

    /** The picker's content, filled by the block through a [FontPickerBuilder]. */
    class Options(block: (FontPickerBuilder) -> Unit) : DialogModel() {
        @StringRes var title: Int? = null
            private set
        val entries = ArrayList<Entry>()
        val buttons = ArrayList<Pair<Int, () -> Unit>>()
        /**
         * 0 means no hint is shown.
         */
        @StringRes var removeHint = 0
            private set
        var current: FontPickerOption? = null
            private set
        var listener: ((FontPickerOption) -> Unit)? = null
            private set
        /**
         * When false, the sheet stays open after a pick.
         */
        var dismissOnSelect = false
            private set

        init {
            // This runs after the property initializers above it, so the lists already exist when
            // the block adds to them.
            block(FontPickerBuilder())
        }

        override fun createViewHolder(container: DialogContainer) = FontPickerDialog(container, this)

        /**
         * An inner class, so it can write the Options properties whose setters are private.
         */
        inner class FontPickerBuilder {
            fun setTitle(@StringRes title: Int) {
                this@Options.title = title
            }

            // A title given as a resource. This form takes no long-click action.
            fun addOption(option: FontPickerOption, @StringRes title: Int, description: CharSequence? = null, typeface: Typeface) {
                entries += Entry(option, title, description, typeface, null)
            }

            fun addOption(
                option: FontPickerOption,
                title: CharSequence,
                description: CharSequence? = null,
                typeface: Typeface,
                onLongClick: (() -> Unit)? = null
            ) {
                entries += Entry(option, title, description, typeface, onLongClick)
            }

            /** Drops the options, the hint and the buttons, so the same calls can fill the picker again. */
            fun clearOptions() {
                // Keeps the title, current option and listener, so a long-click action can refill
                // the entries and bind shows them.
                entries.clear()
                buttons.clear()
                removeHint = 0
            }

            fun setRemoveHint(@StringRes hint: Int) {
                removeHint = hint
            }

            fun setCurrent(option: FontPickerOption) {
                current = option
            }

            // The dismiss flag and the listener are set together, and a later call replaces both.
            fun setOnSelectListener(dismissOnSelect: Boolean, listener: (FontPickerOption) -> Unit) {
                this@Options.dismissOnSelect = dismissOnSelect
                this@Options.listener = listener
            }

            fun addButton(@StringRes label: Int, action: () -> Unit) {
                buttons += label to action
            }
        }
    }
}
