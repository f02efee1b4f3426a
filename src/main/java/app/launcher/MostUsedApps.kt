/*
 * Ranks launcher items by recent launch history and returns the most used ones. loadMostUsedApps
 * resets the shared totals, sets the 30-day window and wraps every drawer app and shortcut in an
 * AppUsage. It then feeds each usage record to its matching AppUsage, which adds to its own score
 * and to the shared scoreSum. After that it sets each item's level, filters by a threshold taken
 * from scoreSum, sorts, drops blacklisted items and saves.
 */
package app.launcher

import dralalio.launcher.core.Launcher
import dralalio.launcher.shortcut.ShortcutActionBuilder

class MostUsedApps(private val launcher: Launcher) {
    /**
     * apps is sorted by score, highest first; scoreLevel is the scaled total of every counted
     * weight.
     */
    class MostUsedResult(val apps: List<ItemInfo>, val scoreLevel: Int)

    /**
     * Read once per instance. When false, isEligible rejects everything, but levels are still
     * computed and saved.
     */
    private val showMostUsedApps = launcher.preferences.getBoolean(
        "dralalio.launcher.key.SHOW_MOST_USED_APPS",
        true
    )

    /**
     * minScore is set during each load, after all usage is added, and read by isEligible.
     */
    private var minScore: Float = 0f
    private var scoreSum: Float = 0f
    /**
     * Must be set before any addUsage call, because monthsSince measures from it.
     */
    private var windowStart: Long = 0
    private val usageTracker = UsageTracker()

    inner class AppUsage(val shortcut: ItemInfo) {
        var level = 0
            private set
        private var nextUpdateTime = 0L
        var launchCount = 0
            private set
        var score = 0f
            private set

        // Counts only when time is at or past the last counted time plus the throttle; a skipped
        // launch adds neither score nor launchCount.
        fun addUsage(time: Long) {
            if (time >= nextUpdateTime) {
                val weight = usageTracker.weight(monthsSince(time))
                score += weight.toFloat()
                scoreSum += weight.toFloat()
                launchCount++
                // Further launches within the next ten minutes are not counted
                nextUpdateTime = time + 600000L
            }
        }

        // Example: score 1.5 becomes 192; scores below 1 give 0; the cap of 65534 applies from a
        // score of about 512 up.
        fun updateLevel() {
            level = if (score < 1f) {
                0
            } else {
                scaleScore(score).coerceAtMost(65534)
            }

            shortcut.setSpanX(level)
        }
    }

    /**
     * All four conditions must hold, including at least three counted launches.
     */
    private fun isEligible(usage: AppUsage): Boolean {
        return showMostUsedApps && usage.score >= minScore &&
                usage.launchCount >= 3 && usage.shortcut.isEnabled()
    }

    // Time since the start of the window, in units of 30 days
    private fun monthsSince(time: Long): Double = (time - windowStart).toDouble() / 2592000000L

    fun loadMostUsedApps(): MostUsedResult {
        scoreSum = 0f
        val workspace = launcher.workspace
        val db = launcher.database

        val installedApps = workspace.items
        // Slots match workspace.items by index, so type-0 ids index this array; null items leave
        // null slots.
        val appDrawer: Array<AppUsage?> = arrayOfNulls(installedApps.size)
        for (i in installedApps.indices) {
            val item = installedApps[i]
            if (item != null) {
                appDrawer[i] = AppUsage(item)
            }
        }

        val shortcuts = workspace.shortcuts.map { AppUsage(it) }

        val now = System.currentTimeMillis()
        // Only usage from the last 30 days is taken into account
        windowStart = now - 2592000000L

        val rawUsage = db.usageDao.queryUsage(windowStart, now)

        var item: AppUsage?
        for (usage in rawUsage) {
            val key = usage.key
            val id = key.id
            // Type 0 refers to an app drawer entry by index, type 2 to a shortcut by id
            when (key.type) {
                0 -> {
                    item = if (id < appDrawer.size) appDrawer[id] else null
                }

                ShortcutActionBuilder.ITEM_TYPE -> {
                    // Linear search; the first shortcut whose key id matches receives the usage.
                    item = shortcuts.find { it.shortcut.getItemKey().id == id }
                }

                else -> {
                    item = null
                }
            }

            item?.addUsage(usage.time)
        }
        val availableApps = arrayListOf<AppUsage>()
        // Example: scoreSum 20 gives minScore 0.7, so an item needs 3.5% of the total weight.
        minScore = scoreSum * 0.035f

        for (i in appDrawer) {
            if (i != null) {
                i.updateLevel()

                if (isEligible(i)) {
                    availableApps.add(i)
                }
            }
        }

        for (i in shortcuts) {
            i.updateLevel()

            if (isEligible(i)) {
                availableApps.add(i)
            }
        }

        availableApps.sortWith(UsageComparator)

        val items = arrayListOf<ItemInfo>()
        for (i in availableApps) {
            items.add(i.shortcut)
        }
        val hiddenApps = launcher.blacklist.apps.ids
        val hiddenShortcuts = launcher.blacklist.shortcuts.ids
        // Removing after sorting keeps the score order of the remaining items.
        items.removeAll { it.getItemKey() in hiddenApps }
        items.removeAll { it.getItemKey() in hiddenShortcuts }

        // Save failures are only logged; the result is still returned.
        try {
            db.itemDao.saveItems(appDrawer)
            db.shortcutDao.saveShortcuts(shortcuts)
        } catch (e: Exception) {
            AppLogger.logError(e)
        }

        // Unlike AppUsage.level, this value has no upper cap.
        return MostUsedResult(items, scaleScore(scoreSum))
    }

    companion object ScoreScaler {
        private fun scaleScore(score: Float): Int {
            // toInt truncates toward zero, so 0.9 gives 115.
            return (score * 128f).toInt()
        }
    }

    private object UsageComparator : Comparator<AppUsage> {
        /**
         * Orders by score descending; a null sorts before any non-null value.
         */
        override fun compare(a: AppUsage?, b: AppUsage?): Int {
            if (a != null && b != null) {
                return -a.score.compareTo(b.score)
            } else if (a == null) {
                return if (b == null) 0 else -1
            }
            return 1
        }
    }
}
