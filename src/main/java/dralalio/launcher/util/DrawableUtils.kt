/*
 * Drawable and color lookups from resources.
 */
package dralalio.launcher.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

object DrawableUtils {
    /**
     * Throws if the resource is missing. The drawable is mutated so that tinting it leaves other
     * users of the resource unchanged.
     */
    fun getDrawable(context: Context, @DrawableRes res: Int): Drawable = ContextCompat.getDrawable(context, res)!!.mutate()

    fun getColor(context: Context, @ColorRes res: Int): Int = ContextCompat.getColor(context, res)

    fun tint(drawable: Drawable?, color: Int): Drawable? = drawable?.mutate()?.apply { setTint(color) }
}
