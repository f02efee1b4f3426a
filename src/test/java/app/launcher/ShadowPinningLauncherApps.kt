/*
 * Robolectric shadow of LauncherApps that ScreenHostControllerTest installs through @Config; tests
 * add shortcuts to published and read started to see what was launched.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers

/** Test shadow: shortcut queries honour pinned/user/package, pins are kept per package and user, starts are recorded. */
@Implements(LauncherApps::class)
class ShadowPinningLauncherApps : ShadowLauncherApps() {
    val published = ArrayList<ShortcutInfo>()
    /**
     * Each pinShortcuts call replaces the whole id list for that package and user.
     */
    val pinned = HashMap<Pair<String, UserHandle>, List<String>>()
    /**
     * Holds mixed types in launch order: shortcut ids, ComponentNames and package names.
     */
    val started = ArrayList<Any>()

    @Implementation
    override fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo> {
        // Reads the query's private fields by reflection.
        val flags: Int = ReflectionHelpers.getField(query, "mQueryFlags")
        val pkg: String? = ReflectionHelpers.getField(query, "mPackage")
        // Flags are compared for equality, not tested as bits. Only a query with exactly
        // FLAG_MATCH_PINNED is limited to pinned ids, so pinned combined with any other flag
        // returns every published shortcut for that user and package.
        return published.filter {
            (pkg == null || it.`package` == pkg) && it.userHandle == user &&
                (flags != LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED || it.id in pinned[it.`package` to user].orEmpty())
        }
    }

    @Implementation
    override fun pinShortcuts(pkg: String, ids: List<String>, user: UserHandle) {
        pinned[pkg to user] = ids.toList()
    }

    @Implementation
    override fun startShortcut(pkg: String, id: String, bounds: Rect?, opts: Bundle?, user: UserHandle) {
        // Any published id is accepted regardless of package or user; an unknown id throws
        // ActivityNotFoundException.
        if (published.none { it.id == id }) throw ActivityNotFoundException()
        started += id
    }

    @Implementation
    fun startMainActivity(component: ComponentName, user: UserHandle, bounds: Rect?, opts: Bundle?) {
        started += component
    }

    @Implementation
    override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, bounds: Rect?, opts: Bundle?) {
        // The packages gone and locked throw before anything is recorded.
        when (component.packageName) {
            "gone" -> throw ActivityNotFoundException()
            "locked" -> throw SecurityException()
        }
        started += component.packageName
    }
}
