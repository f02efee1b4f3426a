package app.launcher

/** Recency weight of a launch: [x] is how far into the 30-day window it came (0 = oldest, 1 = now). */
class UsageTracker {
    fun weight(x: Double): Double = x
}
