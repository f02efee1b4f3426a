package dralalio.launcher.dialog

import android.view.ViewGroup

/**
 * Provide base functionality for any dialog that inflates its layout into a container view.
 */
abstract class SheetDialogBase<DM : DialogModel>(dialogContainer: DialogContainer, model: DM)
    : DialogBase<DM>(dialogContainer, model) {

    protected val inflater = dialogContainer.activity.layoutInflater

    private val defaultContainer: ViewGroup = dialogContainer.rootView

    /**
     * Layout to inflate into container view. Its root must be a ViewGroup.
     */
    protected abstract val layoutId: Int

    /**
     * Override this function to provide custom view for placing content into.
     */
    protected open fun getContainer(): ViewGroup {
        return defaultContainer
    }

    protected val containerView: ViewGroup get() = getContainer()

    /**
     * Inflate sheet content and add it to the container view.
     */
    fun inflateBottomSheet(): ViewGroup {
        // Not callable from this class's constructor: subclass layoutId and getContainer() are not
        // initialized until the subclass constructor runs.
        val bottomSheet = inflater.inflate(layoutId, getContainer(), false)
        getContainer().addView(bottomSheet)
        // Throws ClassCastException if the layout root is not a ViewGroup.
        return bottomSheet as ViewGroup
    }
}
