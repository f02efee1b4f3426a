package dralalio.launcher.scrollbar

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Holds the home list; its insets keep the list's ends clear of the system bars. */
class ScrollbarView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setInsets(top: Int, bottom: Int) {
        val list = getChildAt(0)
        list.setPadding(list.paddingLeft, top, list.paddingRight, bottom)
    }
}
