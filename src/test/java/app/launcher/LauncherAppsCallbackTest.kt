/*
 * Tests the launcher's LauncherApps callback against a shadow LauncherApps. The shadow holds
 * activities per user, published and pinned shortcuts, and a record of started targets. setUp adds
 * a work profile with user id 10, registers one activity in each profile, creates the component
 * and a home activity, and idles the looper so the first load can run. The tests check that
 * package events add or remove workspace items, that shortcut changes are batched in time, that
 * pinning keeps other pins, that failed starts show error toasts, and how shortcut config
 * activities are listed at two SDK levels.
 */
package app.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutInfo
import android.os.Build
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.shortcut.config.ActivityShortcut
import dralalio.launcher.shortcut.config.ResolvedShortcut
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.UpdateQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPinningLauncherApps::class])
class LauncherAppsCallbackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val me = Process.myUserHandle()
    private val work = UserHandle.of(10)
    private lateinit var c: AppComponent
    private lateinit var apps: ShadowPinningLauncherApps

    @Before
    fun setUp() {
        shadowOf(app.getSystemService(UserManager::class.java)).addUserProfile(work)
        apps = Shadow.extract(app.getSystemService(LauncherApps::class.java))
        apps.addActivity(me, info("a", me))
        apps.addActivity(work, info("b", work))
        c = LauncherApplication.getOrCreateComponent(app)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Builds a LauncherActivityInfo through the hidden LauncherActivityInfoInternal constructor by
     * reflection. The activity is named pkg.Main, its label is pkg, and the app's target SDK is
     * sdk (35 unless given).
     */
    private fun info(pkg: String, user: UserHandle, sdk: Int = 35): LauncherActivityInfo {
        val ai = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; targetSdkVersion = sdk }
        }
        val internal = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val i = internal.getConstructor(ActivityInfo::class.java, Class.forName("android.content.pm.IncrementalStatesInfo"),
            UserHandle::class.java).newInstance(ai, null, user)
        return LauncherActivityInfo::class.java.getDeclaredConstructor(Context::class.java, internal)
            .apply { isAccessible = true }.newInstance(app, i)
    }

    /**
     * Reduces workspace app items to a set of package and user pairs, so checks ignore order and
     * duplicates.
     */
    private fun listed() = c.workspace.items.filterIsInstance<AppItem>().map { it.target.componentName.packageName to it.target.user }.toSet()

    private fun until(cond: () -> Boolean) {
        // Polls the main looper up to 1000 times with 10 ms sleeps and fails with "timed out" if
        // cond never holds.
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
        assertTrue("timed out", cond())
    }

    @Test
    fun startListsTheActivitiesOfEveryProfile() {
        until { listed() == setOf("a" to me, "b" to work) }
    }

    @Test
    fun installingAndRemovingAPackageUpdatesTheList() {
        apps.addActivity(me, info("p", me))
        // The activity is registered in the shadow before the package-added callback, so reading
        // the package again finds it.
        apps.notifyPackageAdded("p")
        until { ("p" to me) in listed() }
        apps.notifyPackageRemoved("p")
        until { ("p" to me) !in listed() }
    }

    @Test
    fun changedSuspendedUnsuspendedAndAvailablePackagesAreReadAgain() {
        val cb = c.launcherAppsCallback
        // Each of the four callbacks gets its own new package, p0 to p3, whose activity is added
        // first. Each callback must lead to that package being listed.
        val calls = listOf<(String) -> Unit>({ cb.onPackageChanged(it, me) }, { cb.onPackagesSuspended(arrayOf(it), me) },
            { cb.onPackagesUnsuspended(arrayOf(it), me) }, { cb.onPackagesAvailable(arrayOf(it), me, false) })
        calls.forEachIndexed { n, call ->
            apps.addActivity(me, info("p$n", me))
            call("p$n")
            until { ("p$n" to me) in listed() }
        }
    }

    @Test
    fun firstAvailabilityAfterIgnoreAvailableRestoresEveryPackage() {
        until { listed().size == 2 }
        apps.addActivity(work, info("r", work))
        apps.addActivity(me, info("s", me))
        // With ignoreAvailable set, one availability event, even for the unknown package x,
        // reloads every profile and resets the flag.
        c.launcherAppsCallback.ignoreAvailable = true
        c.launcherAppsCallback.onPackagesAvailable(arrayOf("x"), me, false)
        until { ("r" to work) in listed() && ("s" to me) in listed() }
        assertFalse(c.launcherAppsCallback.ignoreAvailable)
    }

    @Test
    fun shortcutChangesWithinOneSecondArriveInOneBatch() {
        val batches = ArrayList<List<PackageUpdate>>()
        val cb = c.launcherAppsCallback
        cb.listener = object : LauncherAppsCallback.UpdateListener {
            override fun onPendingUpdates(queue: UpdateQueue<PackageUpdate>) { batches += queue.toList() }
        }
        // Change a arrives at 0 ms and nothing is delivered by 600 ms. Change b arrives at 600 ms.
        // At 1000 ms, one second after a, a single batch holds both in arrival order, keyed by
        // package and user serial number. A later change for b alone comes as its own batch.
        cb.onShortcutsChanged("a", emptyList(), me)
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertTrue(batches.isEmpty())
        cb.onShortcutsChanged("b", emptyList(), work)
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        val serial = c.users.serialNumber(work)
        assertEquals(listOf(listOf(PackageUpdate("a", c.users.serialNumber(me)), PackageUpdate("b", serial))), batches)
        cb.onShortcutsChanged("b", emptyList(), work)
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertEquals(listOf(PackageUpdate("b", serial)), batches[1])
    }

    @Test
    fun pinningAndUnpinningKeepTheOtherPins() {
        listOf("s1", "s2", "s3").forEach { apps.published += ShortcutInfo.Builder(app, it).setShortLabel(it).build() }
        val pkg = app.packageName
        // s1 starts out pinned. Pinning s2 must keep s1, and unpinning s1 must keep s2.
        apps.pinned[pkg to me] = listOf("s1")
        val filter = PackageUserFilter(c, pkg, me)
        c.launcherAppsCallback.pinShortcut(filter, "s2", true)
        assertEquals(listOf("s1", "s2"), apps.pinned[pkg to me])
        c.launcherAppsCallback.pinShortcut(filter, "s1", false)
        assertEquals(listOf("s2"), c.launcherAppsCallback.getPinnedShortcuts(pkg, me).map { it.id })
    }

    @Test
    fun startingShortcutsActivitiesAndAppDetailsShowErrorsOnFailure() {
        val cb = c.launcherAppsCallback
        apps.published += ShortcutInfo.Builder(app, "s1").setShortLabel("s1").build()
        assertTrue(cb.startShortcut(app.packageName, "s1", null, null, me))
        // An unknown shortcut id returns false and shows the shortcut error toast.
        assertFalse(cb.startShortcut(app.packageName, "nope", null, null, me))
        assertEquals(app.getString(R.string.error_shortcut_start), ShadowToast.getTextOfLatestToast())
        cb.startActivity(ActivityTarget(PackageUserFilter(c, "a", me), "a.Main"), null, null)
        cb.startAppDetails(ActivityTarget(PackageUserFilter(c, "a", me), "a.Main"), null, null)
        // The shadow records a shortcut by id, an activity by component and app details by package
        // name.
        assertEquals(listOf("s1", android.content.ComponentName("a", "a.Main"), "a"), apps.started)
        cb.startAppDetails(ActivityTarget(PackageUserFilter(c, "gone", me), "g"), null, null)
        assertEquals(app.getString(R.string.error_app_details), ShadowToast.getTextOfLatestToast())
        cb.startAppDetails(ActivityTarget(PackageUserFilter(c, "locked", me), "l"), null, null)
        // The package named locked gives the unknown-error toast rather than the app-details
        // error.
        assertEquals(app.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shortcutConfigActivitiesAreListedWithAndWithoutLauncherApps() {
        val cb = c.launcherAppsCallback
        // a (main user) and c (work profile) target SDK 25, and b targets 35. At SDK 35, only a
        // and b must be listed, in that order.
        apps.addShortcutConfigActivity(me, info("a", me, 25))
        apps.addShortcutConfigActivity(work, info("b", work))
        apps.addShortcutConfigActivity(work, info("c", work, 25))
        val all = cb.getShortcutActivities(null, c.iconManager.iconCache)
        assertTrue(all.all { it is ActivityShortcut })
        assertEquals(listOf("a", "b"), all.map { it.getPackageUser().packageName })
        assertEquals(listOf("b"), cb.getShortcutActivities(PackageUserFilter(c, "b", work), c.iconManager.iconCache).map { it.getPackageUser().packageName })
        val resolve = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "a"; name = "a.Create"; applicationInfo = ApplicationInfo() } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CREATE_SHORTCUT), resolve)
        // SDK_INT is set to 25 so shortcut activities are found by resolving
        // ACTION_CREATE_SHORTCUT through the package manager. That path gives one ResolvedShortcut
        // with no filter and nothing for a work-profile filter. The finally block restores 35 for
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            assertTrue(cb.getShortcutActivities(null, c.iconManager.iconCache).single() is ResolvedShortcut)
            assertTrue(cb.getShortcutActivities(PackageUserFilter(c, "b", work), c.iconManager.iconCache).isEmpty())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
