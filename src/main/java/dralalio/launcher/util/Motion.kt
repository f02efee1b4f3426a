/*
 * Shared easing curve for the app's animations.
 */
package dralalio.launcher.util

import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

object Motion {
    /** The standard easing curve. */
    val standard: Interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
}
