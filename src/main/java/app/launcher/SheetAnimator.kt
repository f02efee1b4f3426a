package app.launcher

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeAnimator
import android.animation.ValueAnimator
import android.util.Property
import android.view.View
import android.view.animation.Interpolator
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

/** The spring an animator follows instead of its easing: damping ratio and stiffness (0 = no pull, the start velocity carries it). */
class ElevationSpring(var finalPosition: Float) {
    var dampingRatio = 1f
    var stiffness = 1500f
}

/**
 * Animates one property of [view] (y by default; z for elevation) to [target] whenever the target is set: eased over
 * [duration], or by [spring] once one is given. A spring run stops on reaching the target.
 */
class SheetAnimator(
    private val view: View,
    private val interpolator: Interpolator,
    start: Float? = null,
    private val property: Property<View, Float> = View.Y,
) {
    var duration = 300L
    var spring: ElevationSpring? = null
    private var velocity = 0f
    private var animator: Animator? = null
    private val endActions = ArrayList<() -> Unit>()

    var target: Float = start ?: property.get(view)
        set(value) {
            field = value
            start()
        }

    val isRunning get() = animator?.isRunning == true

    init {
        if (start != null) property.set(view, start)
    }

    fun setStartVelocity(velocity: Float) {
        this.velocity = velocity
    }

    fun start() {
        animator?.cancel()
        val from = property.get(view)
        val spring = spring
        animator = (if (spring == null) ValueAnimator.ofFloat(from, target).apply {
            setDuration(this@SheetAnimator.duration)
            interpolator = this@SheetAnimator.interpolator
            addUpdateListener { property.set(view, it.animatedValue as Float) }
        } else TimeAnimator().apply {
            spring.finalPosition = target
            val damping = 2f * spring.dampingRatio * sqrt(spring.stiffness)
            setTimeListener { animation, _, delta ->
                val dt = delta / 1000f
                var value = property.get(view)
                velocity += (spring.stiffness * (target - value) - damping * velocity) * dt
                value += velocity * dt
                if ((target - value).sign != (target - from).sign || abs(target - value) < 0.5f && abs(velocity) < 0.5f) {
                    value = target
                    animation.end()
                }
                property.set(view, value)
            }
        }).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (animator === animation) animator = null
                    endActions.toList().also { endActions.clear() }.forEach { it() }
                }
            })
            start()
        }
    }

    fun cancel() {
        animator?.cancel()
    }

    internal suspend fun awaitStop() {
        if (!isRunning) return
        suspendCancellableCoroutine { continuation -> endActions.add { continuation.resume(Unit) } }
    }
}

/** Sets the duration in ms of the sheet's slide. */
fun configureAnimator(animator: SheetAnimator, value: Float) {
    animator.duration = value.toLong()
}

/** Waits until the animator stops, by ending or being cancelled. */
suspend fun awaitAnimationCancel(animator: SheetAnimator) = animator.awaitStop()

suspend fun awaitAnimatorEnd(animator: SheetAnimator) = animator.awaitStop()
