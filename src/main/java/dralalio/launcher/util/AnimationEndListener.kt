package dralalio.launcher.util

import android.view.animation.Animation

/** An animation listener that only needs [onAnimationEnd]. */
abstract class AnimationEndListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}
}
