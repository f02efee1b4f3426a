/*
 * Shows a bottom sheet inside the host's root view. The sheet stays invisible until its first
 * layout pass, then slides up from below the parent, and after a delay it raises the elevation of
 * an optional highlighted view. The init block adds the view and registers the layout listener,
 * and onGlobalLayout starts the entrance coroutine. Subclasses supply onSheetReady and may
 * override getElevatedView. destroyAndWaitForAnimation slides the sheet back out and removes it
 * only after the slide finishes.
 */
package app.launcher

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogContainer
import dralalio.launcher.ui.ClickListener
import dralalio.launcher.util.Motion
import dralalio.launcher.util.PreferenceHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import util.applyInsets

abstract class PurchaseSheet(
    private val host: ScreenHost,
    layoutResId: Int = R.layout.purchase_sheet_status
) : ViewTreeObserver.OnGlobalLayoutListener, Storage.Listener {

    protected val activity: ClickListener = host.toolbar
    protected val context: Context = activity
    protected val sheetState: PurchaseUiHelper = host.content
    protected val sheetStyle: BillingManager = sheetState.billing()
    private val parent: ViewGroup = (context as DialogContainer).rootView
    protected val sheetView = (context as Activity).layoutInflater.inflate(layoutResId, parent, false) as ViewGroup
    protected val titleView: TextView = sheetView.findViewById(R.id.header_text_view)
    protected val subtitleView: TextView = sheetView.findViewById(R.id.button_primary)
    protected val buttonView: TextView = sheetView.findViewById(R.id.button_secondary)
    /**
     * The lookup is deferred until getLazyTitle is first called.
     */
    private val lazyTitle = PreferenceHelper.fastLazy { sheetView.findViewById<TextView>(R.id.progress_text) }
    private val lazyContent = PreferenceHelper.fastLazy { sheetView.findViewById<View>(R.id.progress_circle) }
    private val slideAnimator: SheetAnimator
    private var elevationAnimator: SheetAnimator? = null
    private var elevatedView: TextView? = null
    private var cachedView: TextView? = null

    companion object {
        private const val PROMINENCE_START_DELAY = 400L
    }

    init {
        slideAnimator = SheetAnimator(sheetView, Motion.standard).apply {
            configureAnimator(this, 150f)
        }
        parent.addView(sheetView)
        // INVISIBLE rather than GONE keeps the sheet measured and laid out, so onGlobalLayout sees
        // its real height.
        sheetView.visibility = View.INVISIBLE
        sheetView.viewTreeObserver.addOnGlobalLayoutListener(this)
        sheetView.applyInsets { view, insets, padding, _ ->
            view.updatePadding(bottom = padding.bottom + insets.systemWindowInsetBottom)
        }
    }

    override fun onGlobalLayout() {
        // Removing the listener first makes the entrance run once, because later layout passes
        // would otherwise restart it.
        sheetView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        animateIn()
        host.setTitleRes(sheetView.height)
    }

    private fun animateIn() {
        activity.lifecycleScope.launch {
            val highlightedView = getElevatedView()
            val shouldAnimateElevation = sheetState.shouldAnimateElevation()

            if (highlightedView != null) {
                // When the elevation will animate, it starts at 0 so the spring can rise to the
                // highlighted value. Otherwise the final value is set directly.
                highlightedView.elevation = if (shouldAnimateElevation) 0f else
                    activity.dimensionPixelSize(R.dimen.elevation_purchase_button_highlighted)
            }
            // The top edge starts at the parent's bottom, fully off screen. The target aligns the
            // sheet's bottom with the parent's bottom. For example, with a parent of 2000 and a
            // sheet of 600, it slides from 2000 to 1400.
            sheetView.y = parent.height.toFloat()
            sheetView.visibility = View.VISIBLE
            slideAnimator.target = (parent.height - sheetView.height).toFloat()

            // onSheetReady runs only after this await returns.
            awaitAnimationCancel(slideAnimator)
            onSheetReady()
            delay(PROMINENCE_START_DELAY)

            if (highlightedView != null && shouldAnimateElevation) {
                // The view is kept so animateCachedView can start the elevation again later.
                cachedView = highlightedView
                animateElevation(highlightedView)
            }
        }
    }

    private fun animateElevation(v: View) {
        elevationAnimator = SheetAnimator(v, Motion.standard, 0f, View.Z).apply {
            spring = ElevationSpring(0f).apply {
                dampingRatio = 5f
                stiffness = 0f
            }
            setStartVelocity(activity.density * 5f)
            target = activity.resources.getDimension(R.dimen.elevation_purchase_button_highlighted)
        }
    }

    fun cancelAnimation() {
        elevationAnimator?.cancel()
    }

    fun animateCachedView() {
        // The elevation restarts only if an animator exists and has stopped. If no animator was
        // ever created, the null result does not equal false.
        if (elevationAnimator?.isRunning == false && cachedView != null) {
            animateElevation(cachedView!!)
        }
    }

    private fun resetLayout() {
        // Retargeting to the parent's height reverses the entrance, moving the sheet back below
        // the parent.
        slideAnimator.target = parent.height.toFloat()
        elevationAnimator?.cancel()
    }

    suspend fun destroyAndWaitForAnimation() {
        resetLayout()
        awaitAnimatorEnd(slideAnimator)
        // The view is removed only after the slide ends, so the exit stays visible.
        parent.removeView(sheetView)
    }

    abstract fun onSheetReady()

    /**
     * The default does nothing, and subclasses may override it.
     */
    override fun onStateChanged(state: Storage) {}

    protected fun getLazyTitle(): TextView = lazyTitle.value
    protected fun getLazyContent(): View = lazyContent.value
    protected open fun getElevatedView(): TextView? = elevatedView

}
