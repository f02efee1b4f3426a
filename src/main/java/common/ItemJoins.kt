/*
 * Re-exports three launcher types under the common package, and draws an icon tinted one color
 * inside a filled circle of another.
 */
package common

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

typealias ItemKey = app.launcher.ItemKey
typealias PackageUserFilter = app.launcher.PackageUserFilter
typealias ActivityTarget = app.launcher.ActivityTarget

/** [icon] tinted [fg] on a round [bg]. */
class IconDrawable(ctx: Context, private val icon: Drawable, fg: Int, bg: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg }
    /**
     * 48 dp in pixels, so 96 at density 2.0.
     */
    private val size = (48 * ctx.resources.displayMetrics.density).toInt()

    init {
        // mutate keeps the tint off other drawables that share the icon's state, and SRC_IN paints
        // fg only over the icon's opaque pixels.
        icon.mutate().colorFilter = PorterDuffColorFilter(fg, PorterDuff.Mode.SRC_IN)
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), minOf(b.width(), b.height()) / 2f, paint)
        // Each edge is inset a quarter of the shorter side, so on 96×96 bounds the icon fills the
        // middle 48×48.
        val inset = minOf(b.width(), b.height()) / 4
        icon.setBounds(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset)
        icon.draw(canvas)
    }

    override fun getIntrinsicWidth() = size
    override fun getIntrinsicHeight() = size
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
