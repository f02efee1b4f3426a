/*
 * Robolectric test of the long-press item menu. It registers one app, builds HomeActivity, hides
 * the app through its row's menu and checks the blacklist and visible apps, then unhides it from
 * the hidden-apps screen. find() polls the laid-out view tree for a text, and the local
 * rowThroughMenu climbs from the matched text to its list row, long-presses it and clicks a menu
 * entry by label.
 */
package common

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.preference.PreferenceManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.launcher.HiddenAppsItem
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContextMenuHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun info(pkg: String): LauncherActivityInfo {
        val ai = ActivityInfo().apply {
            // nonLocalizedLabel makes the app's label the package name, which is the text find()
            // later searches for.
            packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        val internal = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val i = internal.getConstructor(ActivityInfo::class.java, Class.forName("android.content.pm.IncrementalStatesInfo"),
            UserHandle::class.java).newInstance(ai, null, Process.myUserHandle())
        return LauncherActivityInfo::class.java.getDeclaredConstructor(Context::class.java, internal)
            .apply { isAccessible = true }.newInstance(app, i)
    }

    private fun HomeActivity.find(text: String): View? {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            // ORing a size with EXACTLY gives the same spec as makeMeasureSpec for these sizes;
            // the forced layout lets the list create its rows.
            findViewById<View>(R.id.root_view).apply { measure(1080 or EXACT, 1920 or EXACT); layout(0, 0, 1080, 1920) }
            val found = ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            // Returns the first match. After 300 rounds, about three seconds, it returns null and
            // the caller's !! fails.
            if (found.isNotEmpty()) return found.first()
            Thread.sleep(10)
        }
        return null
    }

    @Test
    fun longPressMenuHidesAnAppAndShowsItAgain() {
        // Terms are accepted and every onboarding bit is set before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true)
            .putLong("dralalio.launcher.key.ONBOARDING_FLAGS", -1L).commit()
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), info("alpha"))
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val hidden = a.appComponent.model.blacklist
        fun rowThroughMenu(label: Int) {
            var row = a.find("alpha")!!
            // Climbs to the RecyclerView's direct child, the row, whose long click must report
            // that it was handled.
            while (row.parent !is RecyclerView) row = row.parent as View
            assertTrue(row.performLongClick())
            a.find(a.getString(label))!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        rowThroughMenu(R.string.item_menu_hide)
        assertEquals(listOf("alpha"), hidden.hiddenApps.map { it.getTitleText() })
        assertTrue(a.appComponent.model.visibleApps().isEmpty())
        // Alpha is listed again on the hidden-apps screen, where its menu offers unhide.
        HiddenAppsItem.showHideAppsDialog(a.appComponent)
        rowThroughMenu(R.string.item_menu_unhide)
        assertTrue(hidden.hiddenApps.isEmpty())
    }

    private companion object {
        const val EXACT = View.MeasureSpec.EXACTLY
    }
}
