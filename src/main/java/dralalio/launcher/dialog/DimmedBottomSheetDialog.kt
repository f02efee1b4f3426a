package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import dralalio.launcher.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import util.hideThen
import util.applyInsets

/**
 * Base class for BottomSheetDialog that uses common views and animations.
 */
abstract class DimmedBottomSheetDialog<DM : DialogModel>(
    dialogContainer: DialogContainer,
    model: DM,
    override val layoutId: Int
) : SheetDialogBase<DM>(dialogContainer, model), ViewTreeObserver.OnGlobalLayoutListener {

    // Root view that holds the bottom sheet
    private val rootContainer: ViewGroup
    // Main bottom sheet view
    private val bottomSheet: ViewGroup
    // Dimmer view
    val dimView: DialogDismissView

    // Internal flags
    private var sheetShown: Boolean = true
    private var dismissed = false

    // Sheet State machine
    private val sheetBehavior: BottomSheetBehavior<View>

    init {
        // Inflate dim view on top of everything
        dimView = inflater.inflate(R.layout.dialog_background_dimm,
                dialogContainer.rootView, false) as DialogDismissView
        // Inflate root view for the sheet on top of everything
        rootContainer = inflater.inflate(R.layout.dialog_sheet_root,
                dialogContainer.rootView, false) as ViewGroup

        // The dim view is added first so the sheet root draws above it and receives the outside
        // taps that dismiss.
        dialogContainer.rootView.addView(dimView)
        dialogContainer.rootView.addView(rootContainer)

        // Dim view starts transparent, its alpha follows the sheet slide
        dimView.alpha = 0f

        // Clicking the root container dismisses the dialog
        rootContainer.setOnClickListener { dismiss() }

        // Inflate actual bottom sheet
        bottomSheet = inflateBottomSheet()
        sheetShown = true

        // BottomSheetBehavior.from() throws unless the sheet's layout params carry a
        // BottomSheetBehavior, so the sheet layout and rootContainer must provide one.
        sheetBehavior = BottomSheetBehavior.from<View>(bottomSheet).apply {
            // Hide sheet
            state = BottomSheetBehavior.STATE_HIDDEN

            // Set behavior callback
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    onSheetSlide(bottomSheet, slideOffset)
                    // slideOffset runs from -1 when hidden to 0 when collapsed, so the dim fades
                    // in over that range only; e.g. -0.25 gives alpha 0.75, and collapsed or above
                    // stays at 1.
                    dimView.alpha = if (slideOffset < 0f) 1f + slideOffset else 1f
                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    onSheetStateChanged(bottomSheet, newState)

                    // Layers are toggled only while sheetShown; the first state other than
                    // settling calls onSheetSettled(), which clears it, so later drags never
                    // re-enable hardware layers.
                    if (sheetShown) {
                        if (newState == BottomSheetBehavior.STATE_SETTLING) {
                            // Enable sheet hardware layer optimization
                            getBottomSheetGroup().setLayerType(View.LAYER_TYPE_HARDWARE, null)
                            dimView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        } else {
                            onSheetSettled()
                        }
                    }
                }
            })
        }

        // Apply insets and show the sheet after the first layout
        bottomSheet.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    /**
     * Overrides should call super, or hiding the sheet no longer dismisses the dialog.
     */
    protected open fun onSheetStateChanged(bottomSheet: View, newState: Int) {
        // Dismiss dialog when sheet is hidden
        if (newState == BottomSheetBehavior.STATE_HIDDEN) dismiss()
    }

    override fun onShow() {
        // Sheet is shown from onGlobalLayout()
    }

    override fun onDismiss() {
        super.onDismiss()
        // Makes settleSheet() a no-op, so a later inset callback cannot reopen the sheet after
        // dismissal.
        dismissed = true

        sheetBehavior.hideThen {
            // Remove views
            removeViews()
        }
    }

    /**
     * Method called when animation is applied to the bottom sheet.
     * You can read offset to apply your own animation to this dialog.
     */
    protected open fun onSheetSlide(bottomSheet: View, slideOffset: Float) {}

    /**
     * Method called when the sheet state changes to anything but settling while the sheet is
     * still marked as shown. Afterwards state changes no longer toggle hardware layers.
     */
    protected open fun onSheetSettled() {
        // Disable sheet hardware layer optimization
        bottomSheet.setLayerType(View.LAYER_TYPE_NONE, null)
        dimView.setLayerType(View.LAYER_TYPE_NONE, null)

        sheetShown = false
    }

    /**
     * Whether the sheet is expanded (true) or collapsed (false) when it is first settled.
     */
    protected open fun startsExpanded(): Boolean {
        return true
    }

    /**
     * Override this function to choose the view that receives the bottom insets.
     */
    protected open fun getBottomSheet(): View {
        return bottomSheet
    }

    /**
     * Final because inflateBottomSheet() calls it during init, so rootContainer must be assigned
     * before that call.
     */
    final override fun getContainer(): ViewGroup {
        // Sheet content is inflated into our own root container
        return rootContainer
    }

    fun getBottomSheetGroup(): ViewGroup {
        return bottomSheet
    }

    /**
     * Method called when it's safe to remove all dialog views from parent containers.
     */
    protected open fun removeViews() {
        dialogContainer.rootView.removeView(rootContainer)
        dialogContainer.rootView.removeView(dimView)
    }

    @SuppressLint("SwitchIntDef")
    private fun settleSheet(expand: Boolean) {
        if (dismissed) {
            return
        }
        // Only hidden or settling sheets are moved; collapsed or dragging sheets are left as they
        // are.
        when (sheetBehavior.state) {
            BottomSheetBehavior.STATE_HIDDEN,
            BottomSheetBehavior.STATE_SETTLING ->
                sheetBehavior.state = if (expand) BottomSheetBehavior.STATE_EXPANDED
                else BottomSheetBehavior.STATE_COLLAPSED
            // No state change is requested for an expanded sheet, so the dim is raised directly.
            BottomSheetBehavior.STATE_EXPANDED -> dimView.alpha = 1f
        }
    }

    /**
     * Removed first so insets are attached and the sheet settled only once, on the first layout.
     */
    final override fun onGlobalLayout() {
        // Apply insets and show sheet
        bottomSheet.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // Apply top inset to the root container
        rootContainer.applyInsets { view, windowInsets, _, margin ->
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            // Status bar inset plus the margin passed by applyInsets, e.g. 24 + 8 = 32 px.
            layoutParams.topMargin = windowInsets.systemWindowInsetTop + margin.top
            view.layoutParams = layoutParams

            // Settling from the inset callback opens the sheet only once the top margin is known.
            this@DimmedBottomSheetDialog.settleSheet(this@DimmedBottomSheetDialog.startsExpanded())
        }

        // Apply bottom inset to the sheet
        getBottomSheet().applyInsets { view, windowInsets, padding, _ ->
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight,
                    windowInsets.systemWindowInsetBottom + padding.bottom)
        }
    }
}
