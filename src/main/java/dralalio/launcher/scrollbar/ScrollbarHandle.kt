/*
 * Paints the scrollbar's section labels spaced evenly over a vertical band of the view, and maps
 * touches in that band back to a section's list position. bind stores the ScrollbarModel, sets
 * visibility from isVisible and redraws. onDraw and onTouchEvent both derive the band from start
 * and band, so each label sits over the strip that selects it.
 */
package dralalio.launcher.scrollbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** Draws the section labels down the screen edge; touching one calls [onSection] with its position. */
class ScrollbarHandle(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        // 12sp, scaled with the user's font size.
        textSize = 12 * resources.displayMetrics.scaledDensity
    }
    private var model: ScrollbarModel? = null
    var onSection: ((Int) -> Unit)? = null

    fun bind(model: ScrollbarModel) {
        this.model = model
        visibility = if (model.isVisible) VISIBLE else GONE
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val model = model ?: return
        // With a band of 600 and 4 sections, step is 150 and label i is centred at top + 150 × (i
        // + 0.5), shifted down by a third of the text size so the text's middle sits near that
        // point.
        val step = band(model) / model.sections.size
        model.sections.forEachIndexed { i, item ->
            canvas.drawText(item.section.label, width / 2f, start(model) + step * (i + 0.5f) + paint.textSize / 3, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val model = model ?: return false
        if (model.sections.isEmpty()) return false
        // With top 100, band 600 and 4 sections, y = 400 gives 300 / 600 × 4 = 2, so section 2;
        // touches above or below the band clamp to the first or last section.
        val index = ((event.y - start(model)) / band(model) * model.sections.size).toInt().coerceIn(0, model.sections.size - 1)
        onSection?.invoke(model.sections[index].position)
        return true
    }

    private fun start(model: ScrollbarModel) = model.top.toFloat()

    /**
     * When bottom isn't below top, the band runs from top to the view's height.
     */
    private fun band(model: ScrollbarModel) = ((if (model.bottom > model.top) model.bottom else height) - model.top).toFloat()
}
