package common

import android.content.Context
import android.view.WindowInsets
import dralalio.launcher.scrollbar.ScrollbarModel

/** The grid the window holds. */
data class LayoutState(val columns: Int, val rows: Int)

/** The window's system bar insets and size, handed on to the scrollbars shown in it. */
class LayoutMetrics(private val context: Context) {
    private var top = 0
    private var bottom = 0
    private val scrollbars = ArrayList<ScrollbarModel>()

    fun statusBarHeight() = top
    fun navigationBarHeight() = bottom
    fun density() = context.resources.displayMetrics.density
    /** The tallest the bottom scrim gets. */
    fun maxBottomScrimHeight() = (MAX_SCRIM_DP * density()).toInt()
    /** The tallest the top scrim gets. */
    fun maxTopScrimHeight() = (MAX_SCRIM_DP * density()).toInt()

    fun setScreenHeight(height: Int) = scrollbars.forEach { it.setBounds(top, height - bottom) }

    /** Records the insets; true when they changed. */
    @Suppress("DEPRECATION")
    fun updateInsets(insets: WindowInsets): Boolean {
        if (insets.systemWindowInsetTop == top && insets.systemWindowInsetBottom == bottom) return false
        top = insets.systemWindowInsetTop
        bottom = insets.systemWindowInsetBottom
        return true
    }

    fun applyScrollbar(model: ScrollbarModel, visible: Boolean) {
        scrollbars.add(model)
        model.setAllowed(visible)
    }

    fun removeScrollbar(model: ScrollbarModel) {
        scrollbars.remove(model)
    }

    companion object {
        private const val MAX_SCRIM_DP = 96
    }
}
