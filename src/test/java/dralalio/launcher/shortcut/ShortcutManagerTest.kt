/*
 * Tests that pinning shortcuts through the shortcut manager stores them in the database with
 * consecutive ranks, lists them in the workspace in rank order, and that unbinding one closes the
 * gap in the ranks. Pinning finishes asynchronously, so until() alternates idling the main looper
 * with short sleeps until the workspace shows the expected state.
 */
package dralalio.launcher.shortcut

import android.os.Looper
import android.os.Process
import app.launcher.ActivityTarget
import app.launcher.PackageUserFilter
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortcutManagerTest {
    /**
     * Polls up to 1000 times with a 10 ms sleep, roughly ten seconds plus idle time, and fails
     * with "timed out" if the condition never holds.
     */
    private fun until(cond: () -> Boolean) {
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
        assertTrue("timed out", cond())
    }

    @Test
    fun pinnedBridgeShortcutsAreStoredListedAndUnpinningClosesTheRanks() {
        val c = LauncherApplication.getOrCreateComponent(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // All three shortcuts point at the same activity, "p.Main" in package "p" for the current
        // user.
        val target = ActivityTarget(PackageUserFilter(c, "p", Process.myUserHandle()), "p.Main")
        val dao = c.database.shortcutDao
        // Sorting by rank makes the workspace list comparable with the database order.
        fun listed() = c.workspace.shortcuts.filterIsInstance<PinnedShortcut>().sortedBy { it.shortcutId.rank }
        listOf("one", "two", "three").forEach { label ->
            c.shortcutManager.pin(SesameShortcut(label, label), target, ShortcutAction("#Intent;action=$label;end"))
            // Waiting for each shortcut before pinning the next fixes the order, so ranks are
            // assigned 0, 1 and 2 in label order.
            until { listed().any { it.getTitleText() == label } }
        }
        assertEquals(listOf(0, 1, 2), dao.getPinned(ShortcutActionBuilder.ITEM_TYPE).map { it.rank })
        assertEquals(listOf("one", "two", "three"), listed().map { it.getTitleText() })
        // Unbinding the middle shortcut removes it; the remaining ranks must then close up to 0
        // and 1 in both the database and the workspace.
        listed()[1].onUnbind(activity)
        until { listed().size == 2 }
        assertEquals(listOf("one" to 0, "three" to 1), dao.getPinned(ShortcutActionBuilder.ITEM_TYPE).map { it.title to it.rank })
        assertEquals(listOf("one" to 0, "three" to 1), listed().map { it.getTitleText() to it.shortcutId.rank })
    }
}
