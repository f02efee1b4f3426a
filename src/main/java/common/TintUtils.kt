/*
 * Applies a tint color to a drawable via DrawableCompat.
 */
package common

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

object TintUtils {
    fun setTint(drawable: Drawable, color: Int) = DrawableCompat.setTint(drawable, color)
}
