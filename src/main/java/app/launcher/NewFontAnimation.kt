/*
 * Plays a themed Lottie animation in a dialog: a coroutine launched on the dialog waits 600 ms,
 * then finds the animation view, tints it with the theme's onBackgroundColor, loads the animation
 * resource and starts playback.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ConfirmDialog
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object NewFontAnimation {
    fun launchAnimation(dialog: ConfirmDialog, view: View) {
        dialog.launch {
            delay(600L)
            val animationView = view.findViewById<LottieAnimationView>(R.id.animation_view)
            val colorFilter = SimpleColorFilter(dialog.themedContext
                .resolveColorAttribute(R.attr.onBackgroundColor))
            // The ** key path matches every layer, so the whole animation takes the color.
            animationView.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                colorFilter
            }
            animationView.setAnimation(R.raw.new_font_animation)
            animationView.playAnimation()
        }
    }
}
