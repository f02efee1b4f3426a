/*
 * Describes a confirm-style dialog as an immutable model. The caller passes a Builder lambda; the
 * init block runs it once and copies every builder field into the model, and createViewHolder
 * hands the model to a ConfirmDialog that renders it. The builder's resource-id overloads resolve
 * text and drawables through the constructor's context. setEnableToggle combines a BillingManager
 * license check with the button setters, so the buttons chosen depend on billing state when the
 * dialog is built.
 */
package dralalio.launcher.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import app.launcher.BillingManager
import billing.ProductType
import dralalio.launcher.R

/**
 * The class is open and the builder block runs inside its init block, so any subclass property
 * initializers have not yet run while the block executes.
 */
open class ActionDialog(
    private val context: Context,
    val cancelable: Boolean,
    block: Builder.() -> Unit
) : DialogModel() {

    val title: CharSequence
    val message: CharSequence?
    val positiveAction: ((ConfirmDialog, View) -> Unit)?
    val negativeAction: ((ConfirmDialog, View) -> Unit)?
    val checkChangedAction: ((ConfirmDialog, Boolean) -> Unit)?
    val dismissAction: ((ConfirmDialog) -> Unit)?
    val positiveText: CharSequence?
    var negativeText: CharSequence?
        private set
    var neutralText: CharSequence?
        private set
    val summary: CharSequence?
    val icon: Drawable?
    val headerIcon: Drawable?
    val iconVisible: Boolean
    val titleAllCaps: Boolean
    /**
     * Holds an unresolved resource id, left at 0 unless setNeutralButton is called; unlike
     * neutralText, it is not turned into text here.
     */
    val neutralLabelRes: Int
    val neutralAction: ((ConfirmDialog, View) -> Unit)?
    val cancelableOnTouch: Boolean

    init {
        // Builder is an inner class, so its resource overloads reach this dialog's context. The
        // whole block finishes before any field is copied, so the last setter to write a field
        // wins.
        val builder = Builder().apply(block)
        // Construction throws IllegalStateException unless the block assigned a title, for example
        // through setTitle or setTitleRes.
        title = checkNotNull(builder.title) { "Title cannot be null" }
        message = builder.message
        positiveAction = builder.positiveAction
        negativeAction = builder.negativeAction
        checkChangedAction = builder.checkChangedAction
        dismissAction = builder.dismissAction
        positiveText = builder.positiveText
        negativeText = builder.negativeText
        neutralText = builder.neutralText
        summary = builder.summary
        icon = builder.icon
        headerIcon = builder.headerIcon
        iconVisible = builder.iconVisible
        titleAllCaps = builder.titleAllCaps
        neutralLabelRes = builder.neutralLabelRes
        neutralAction = builder.neutralAction
        cancelableOnTouch = builder.cancelableOnTouch
    }

    /**
     * Each call creates a new ConfirmDialog bound to this same model.
     */
    override fun createViewHolder(container: DialogContainer): DialogBase<out DialogModel> =
        ConfirmDialog(container, this)

    /** Told once the dialog has fully closed and its views are gone. */
    interface OnDismissListener {
        fun onDismissed()
    }

    /**
     * Builder properties have private setters, so code outside Builder changes them only through
     * its setter methods. Defaults are iconVisible true, titleAllCaps false, neutralLabelRes 0 and
     * cancelableOnTouch false.
     */
    inner class Builder {

        internal var title: CharSequence? = null
            private set
        internal var message: CharSequence? = null
            private set
        internal var negativeText: CharSequence? = null
            private set
        internal var neutralText: CharSequence? = null
            private set
        internal var positiveText: CharSequence? = null
            private set
        internal var summary: CharSequence? = null
            private set
        internal var positiveAction: ((ConfirmDialog, View) -> Unit)? = null
            private set
        internal var negativeAction: ((ConfirmDialog, View) -> Unit)? = null
            private set
        internal var dismissAction: ((ConfirmDialog) -> Unit)? = null
            private set
        internal var checkChangedAction: ((ConfirmDialog, Boolean) -> Unit)? = null
            private set
        internal var icon: Drawable? = null
            private set
        internal var headerIcon: Drawable? = null
            private set
        internal var iconVisible: Boolean = true
            private set
        internal var titleAllCaps: Boolean = false
            private set
        internal var neutralLabelRes: Int = 0
            private set
        internal var neutralAction: ((ConfirmDialog, View) -> Unit)? = null
            private set

        internal var cancelableOnTouch: Boolean = false
            private set

        internal fun setSummary(summary: CharSequence?) {
            title = summary
        }

        internal fun setMessage(message: CharSequence?) {
            this.message = message
        }

        /**
         * Context.getText returns styled text and throws Resources.NotFoundException for an
         * unknown id.
         */
        internal fun setMessageRes(resId: Int) = setMessage(context.getText(resId))

        /**
         * Picks the label: true gives button_keep_enabled, false gives button_enable. Because only
         * the description id is passed, negativeText and neutralText are cleared, while the label
         * lands in positiveText and the action in positiveAction.
         */
        internal fun setEnableButton(enableAction: Boolean, action: ((ConfirmDialog, View) -> Unit)?) {
            setMessageResWithButtons(
                if (enableAction) R.string.button_keep_enabled else R.string.button_enable,
                action = action
            )
        }

        internal fun setIconDrawable(icon: Drawable?) {
            this.icon = icon
        }

        internal fun setCheckChangedAction(action: ((ConfirmDialog, Boolean) -> Unit)?) {
            checkChangedAction = action
        }

        internal fun setSummaryRes(resId: Int) {
            setSummary(context.getText(resId))
        }

        internal fun setIconRes(resId: Int) {
            // Context.getDrawable throws Resources.NotFoundException for an unknown id.
            setIconDrawable(context.getDrawable(resId))
        }

        internal fun setFeaturePreview(
            billing: BillingManager,
            isActive: Boolean = false
        ) {
            // The offer's title becomes positiveText and its message negativeText, and neutralText
            // is cleared. The positive click ignores the dialog and forwards the clicked view to
            // the offer's action.
            val data = billing.fetchOffer(isActive, ProductType.FEATURE_PREVIEW)
            setMessageWithButtons(
                message = data.title,
                negativeText = data.message,
                neutralText = null
            ) { _, view ->
                data.action.onClick(view)
            }
        }
        internal fun setPositiveButtonRes(
            resId: Int,
            action: ((ConfirmDialog, View) -> Unit)? = null
        ) {
            setPositiveButton(
                text = context.getText(resId),
                action = action
            )
        }

        internal fun setPositiveButton(
            text: CharSequence,
            action: ((ConfirmDialog, View) -> Unit)?
        ) {
            summary = text
            negativeAction = action
        }

        /**
         * A zero id means no text, which keeps getText from being called with 0; for example,
         * passing only resDescription leaves negativeText and neutralText null.
         */
        internal fun setMessageResWithButtons(
            resDescription: Int,
            resPositive: Int = 0,
            resNegative: Int = 0,
            action: ((ConfirmDialog, View) -> Unit)? = null
        ) {
            setMessageWithButtons(
                message = context.getText(resDescription),
                negativeText = if (resPositive != 0) context.getText(resPositive) else null,
                neutralText = if (resNegative != 0) context.getText(resNegative) else null,
                action = action
            )
        }

        internal fun setHeaderIcon(icon: Drawable?, isVisible: Boolean) {
            headerIcon = icon
            iconVisible = isVisible
        }

        internal fun setHeaderIconRes(resId: Int, isVisible: Boolean) {
            setHeaderIcon(context.getDrawable(resId), isVisible)
        }

        internal fun setTitleRes(titleRes: Int, allCaps: Boolean = false) {
            setTitle(context.getText(titleRes), allCaps)
        }

        internal fun setDisableButton(
            disableAction: Boolean,
            action: ((ConfirmDialog, View) -> Unit)? = null
        ) {
            // true gives a button_disable label, and false gives button_keep_disabled.
            setPositiveButtonRes(
                if (disableAction) R.string.button_disable else R.string.button_keep_disabled,
                action
            )
        }

        // Without a license the enable button is replaced by the feature preview offer.
        internal fun setEnableToggle(
            billing: BillingManager,
            enabled: Boolean,
            toggle: ((ConfirmDialog, Boolean) -> Unit)?
        ) {
            // The license is checked again at click time, so toggle(dialog, true) runs only while
            // still licensed and only when enabled was false; with enabled true, the button just
            // shows button_keep_enabled.
            if (billing.license.isLicensed()) {
                setEnableButton(enabled) { dialog, _ ->
                    if (!enabled && billing.license.isLicensed()) {
                        toggle?.invoke(dialog, true)
                    }
                }
            } else {
                // Unlicensed users get the offer (isActive false) in place of the enable button,
                // and toggle is never invoked with true.
                setFeaturePreview(billing)
            }
            // Runs in both branches: with enabled true, a click calls toggle(dialog, false); with
            // enabled false, the click calls nothing.
            setDisableButton(enabled) { dialog, _ ->
                if (enabled) toggle?.invoke(dialog, false)
            }
        }

        /**
         * With no argument this turns touch-cancel on, while the builder's own default is off.
         */
        internal fun setCancelableOnTouch(cancelableOnTouch: Boolean = true) {
            this.cancelableOnTouch = cancelableOnTouch
        }

        /**
         * Uses the button_cancel label through setPositiveButtonRes.
         */
        internal fun setCancelButton(
            action: ((ConfirmDialog, View) -> Unit)? = null
        ) = setPositiveButtonRes(R.string.button_cancel, action)

        internal fun setNeutralButton(
            resId: Int,
            action: ((ConfirmDialog, View) -> Unit)?
        ) {
            // Stored apart from neutralText, so setMessageWithButtons does not overwrite it.
            neutralLabelRes = resId
            neutralAction = action
        }

        /**
         * Every call overwrites all four fields, null defaults included, so calling
         * setFeaturePreview after setEnableButton keeps only the offer's texts and action.
         */
        internal fun setMessageWithButtons(
            message: CharSequence? = null,
            negativeText: CharSequence? = null,
            neutralText: CharSequence? = null,
            action: ((ConfirmDialog, View) -> Unit)? = null
        ) {
            this.positiveText = message
            this.negativeText = negativeText
            this.neutralText = neutralText
            this.positiveAction = action
        }

        /**
         * allCaps defaults to false, so a later setTitle call without it resets titleAllCaps.
         */
        internal fun setTitle(title: CharSequence, allCaps: Boolean = false) {
            this.title = title
            this.titleAllCaps = allCaps
        }
    }
}
