/*
 * Fade helpers that share one 300 ms duration and return the animator so callers can chain further
 * calls.
 */
package dralalio.launcher.util

import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

object AnimUtils {
    private const val DURATION = 300L

    fun fadeIn(view: View): ViewPropertyAnimator = view.animate().alpha(1f).setDuration(DURATION)

    fun fadeOut(view: View): ViewPropertyAnimator = view.animate().alpha(0f).setDuration(DURATION)

    /** Makes the view visible and fades it in from transparent. */
    fun showView(view: View): ViewPropertyAnimator {
        // Alpha is set to 0 before the view is made visible, so the view never flashes at full
        // opacity.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        return fadeIn(view)
    }

    /**
     * The start delay equals the duration, so the fade-in begins after a fade-out started
     * alongside it has finished.
     */
    fun showViewLater(view: View): ViewPropertyAnimator = showView(view).setStartDelay(DURATION)

    fun decelerateInterpolator(): Interpolator = DecelerateInterpolator()

    fun accelerateInterpolator(): Interpolator = AccelerateInterpolator()
}
