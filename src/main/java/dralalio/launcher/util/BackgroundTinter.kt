/*
 * Tints a view's background with one color in every state.
 */
package dralalio.launcher.util

import android.content.res.ColorStateList
import android.view.View

object BackgroundTinter {
    fun tint(color: Int, view: View) {
        view.backgroundTintList = ColorStateList.valueOf(color)
    }
}
