package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.DialogContainer
import dralalio.launcher.dialog.SheetDialogBase
import dralalio.launcher.util.AnimUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A loading layer over home while the first-start sheet slides away. */
class LoadingDialog(container: DialogContainer, model: FirstStartModel) : SheetDialogBase<FirstStartModel>(container, model) {
    override val layoutId = R.layout.dialog_loading
    private val loadingView = inflateBottomSheet()

    override fun onShow() {
        launch {
            delay(EXIT_DURATION)
            awaitAnimator(AnimUtils.fadeOut(loadingView))
            dismiss()
        }
    }

    override fun onDismiss() {
        getContainer().removeView(loadingView)
    }

    private companion object {
        // The first-start sheet's slide-out takes 1500 ms after a 200 ms offset.
        const val EXIT_DURATION = 1700L
    }
}
