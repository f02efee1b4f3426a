/*
 * Integer clamps: an upper cap alone, or a range through the androidx helper.
 */
package common

object MathUtils {
    /** [value] capped at [max]. */
    fun clamp(value: Int, max: Int): Int = minOf(value, max)

    fun clamp(value: Int, min: Int, max: Int): Int = androidx.core.math.MathUtils.clamp(value, min, max)
}
