/*
 * Checks two parts of the LauncherApplication lifecycle. On a debuggable build, onCreate must
 * route tracker output to the Launcher log tag and replace the lax StrictMode policies. On
 * terminate, registered AppListeners must run while the database is still open, the database must
 * close, and getOrCreateComponent must afterwards build a new component with a working database.
 */
package dralalio.launcher.core

import android.content.pm.ApplicationInfo
import android.os.StrictMode
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LauncherApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication

    @Test
    fun debuggableBuildPlantsLogTreeAndStrictMode() {
        // The flag is set before onCreate because onCreate is what reads it.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        try {
            app.onCreate()
            assertTrue(LauncherApplication.isDebuggable())
            LauncherApplication.getOrCreateComponent(app).getTracker().track("debug-tree-check")
            assertTrue(ShadowLog.getLogsForTag("Launcher").any { it.msg == "debug-tree-check" })
            // Policies are compared by their string form; any difference from LAX counts as
            // installed.
            assertNotEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString())
            assertNotEquals(StrictMode.VmPolicy.LAX.toString(), StrictMode.getVmPolicy().toString())
        } finally {
            // Restores lax policies so StrictMode settings from this test cannot trip later tests
            // in the same process.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
        }
    }

    @Test
    fun terminateRunsListenersBeforeDatabaseClosesAndAllowsRebuild() {
        val component = LauncherApplication.getOrCreateComponent(app)
        val db = component.database.writableDatabase
        // Stays null if the listener never ran, so the check below tells apart "not called" and
        // "called after close".
        var openAtTerminate: Boolean? = null
        component.addListener(object : AppListener {
            override fun onTerminate() { openAtTerminate = db.isOpen }
        })
        app.onTerminate()
        assertEquals(true, openAtTerminate)
        assertFalse(db.isOpen)
        val rebuilt = LauncherApplication.getOrCreateComponent(app)
        // A different instance shows the terminated component was dropped rather than reused.
        assertNotSame(component, rebuilt)
        assertTrue(rebuilt.database.writableDatabase.isOpen)
    }
}
