package util

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import com.google.android.material.bottomsheet.BottomSheetBehavior

/** Hides the sheet (unless hidden) and runs [action] once it is hidden. */
fun <V : View> BottomSheetBehavior<V>.hideThen(action: () -> Unit) {
    if (state == BottomSheetBehavior.STATE_HIDDEN) {
        android.os.Handler(android.os.Looper.getMainLooper()).post(action)
        return
    }
    addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState != BottomSheetBehavior.STATE_HIDDEN) return
            removeBottomSheetCallback(this)
            bottomSheet.post(action)
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    })
    state = BottomSheetBehavior.STATE_HIDDEN
}

/** Calls [block] with the window insets and the view's initial padding and margins on each inset change. */
fun View.applyInsets(block: (view: View, insets: WindowInsets, padding: Rect, margin: Rect) -> Unit) {
    val padding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
    val margin = (layoutParams as? ViewGroup.MarginLayoutParams)
        ?.let { Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin) } ?: Rect()
    setOnApplyWindowInsetsListener { view, insets ->
        block(view, insets, padding, margin)
        insets
    }
    requestApplyInsets()
}
