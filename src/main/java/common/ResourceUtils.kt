/*
 * Lookups of dimension pixels, drawables and colors by resource id; getDrawable throws when
 * ContextCompat returns null.
 */
package common

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object ResourceUtils {
    fun getDimenPixels(context: Context, id: Int): Int = context.resources.getDimensionPixelSize(id)

    fun getDrawable(context: Context, id: Int): Drawable = ContextCompat.getDrawable(context, id)!!

    fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
}
