/*
 * Turns view and Lottie animations into suspending calls. Each function installs a listener that
 * resumes the coroutine when the animation ends, then removes itself. The Lottie variant treats a
 * cancel as an end. The view-animator variant cancels the animation when the coroutine is
 * cancelled.
 */
package app.launcher

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.ViewPropertyAnimator
import androidx.annotation.AttrRes
import com.airbnb.lottie.LottieAnimationView
import common.themeColor
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Suspends until the animator ends or is cancelled. */
suspend fun awaitAnimator(animator: ViewPropertyAnimator) = suspendCancellableCoroutine<Unit> { cont ->
    animator.setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // The animator keeps its listener for later animations on the same view, so clearing
            // it stops this one from firing again.
            animator.setListener(null)
            // The isActive check keeps a cancelled or already resumed continuation from being
            // resumed twice.
            if (cont.isActive) cont.resume(Unit)
        }
    })
    cont.invokeOnCancellation { animator.cancel() }
}

/** Suspends until the Lottie animation ends or is cancelled. */
suspend fun awaitLottie(view: LottieAnimationView) = suspendCancellableCoroutine<Unit> { cont ->
    view.addAnimatorListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            view.removeAnimatorListener(this)
            if (cont.isActive) cont.resume(Unit)
        }

        override fun onAnimationCancel(animation: Animator) = onAnimationEnd(animation)
    })
}

/**
 * Forwards a theme attribute lookup to themeColor.
 */
fun Context.resolveColorAttribute(@AttrRes attr: Int): Int = themeColor(attr)
