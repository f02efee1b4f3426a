/*
 * Robolectric tests of the home activity: layout from window insets, FAB gestures and the screens
 * they reach, back and home navigation, the menu key, the status bar setting, dialogs across pause
 * and resume, the locale edit-setting intent, and permission requests. start() stores the flags
 * that let home open directly, builds the activity through a controller kept for later lifecycle
 * calls, and idles the main looper. The current screen is read from the screen host in the app
 * component, and FAB gestures are fed as raw MotionEvents through touchFab.
 */
package dralalio.launcher.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Insets
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.launcher.PermissionHelper
import app.launcher.PermissionResult
import app.launcher.ScreenState
import common.LocaleIntents
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsActivity
import kotlinx.coroutines.async
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * Kept so tests can pause, resume, destroy or send a new intent to the same activity.
     */
    private lateinit var controller: ActivityController<HomeActivity>

    private fun start(intent: Intent? = null): HomeActivity {
        // An onboarding value of -1L has every bit set.
        prefs.edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true)
            .putLong("dralalio.launcher.key.ONBOARDING_FLAGS", -1L).commit()
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    private fun HomeActivity.screen() = appComponent.screenHost.currentScreen.state

    /**
     * Each triple is an action, a time offset in ms from a shared down time, and a y position; x
     * is always 10, so a whole gesture shares one down time.
     */
    private fun HomeActivity.touchFab(vararg moves: Triple<Int, Long, Float>) {
        val fab = findViewById<View>(R.id.large_fab)
        val t = SystemClock.uptimeMillis()
        moves.forEach { (action, dt, y) -> fab.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 10f, y, 0)) }
    }

    @Test
    fun homeOpensAndLaysOutFromInsets() {
        val a = start()
        listOf(R.id.scroll_view, R.id.recycler_view, R.id.scrollbar_handle, R.id.large_fab).forEach { assertNotNull(a.findViewById(it)) }
        val top = a.findViewById<View>(R.id.scrim_view_top)
        val bottom = a.findViewById<View>(R.id.scrim_view_bottom)
        assertNotNull(top.background)
        // A top inset of 24 and a bottom inset of 200 pixels must move the guidelines by exactly
        // those amounts.
        a.rootView.dispatchApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 200)).build())
        val guide = { id: Int -> a.findViewById<View>(id).layoutParams as ConstraintLayout.LayoutParams }
        assertEquals(24, guide(R.id.guideline_top).guideBegin)
        assertEquals(200, guide(R.id.guideline_bottom).guideEnd)
        val density = a.resources.displayMetrics.density
        // The top scrim height is capped at 96 dp; at density 1 it is 60.
        assertEquals(minOf(60, (96 * density).toInt()), top.layoutParams.height)
        assertEquals(View.VISIBLE, bottom.visibility)
        // The bottom scrim covers the bottom inset plus 8 dp, capped at 96 dp; at density 1 that
        // is min(208, 96) = 96.
        assertEquals(minOf(200 + (8 * density).toInt(), (96 * density).toInt()), bottom.layoutParams.height)
        a.rootView.dispatchApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 10)).build())
        // A bottom inset of only 10 pixels hides the bottom scrim.
        assertEquals(View.GONE, bottom.visibility)
        // while the FAB shows, the list is drawn down to the FAB's vertical middle
        val list = a.findViewById<View>(R.id.scroll_view)
        val fab = a.findViewById<View>(R.id.large_fab)
        assertEquals(Rect(0, 0, list.width, (fab.y + fab.height / 2f).toInt()), list.clipBounds)
    }

    @Test
    fun fabTapLongPressAndFlingReachFabActions() {
        val a = start()
        assertEquals(ScreenState.DEFAULT, a.screen())
        // A down then an up 20 ms later is a tap, which opens search.
        a.touchFab(Triple(MotionEvent.ACTION_DOWN, 0L, 50f), Triple(MotionEvent.ACTION_UP, 20L, 50f))
        assertEquals(ScreenState.SEARCH, a.screen())
        a.touchFab(Triple(MotionEvent.ACTION_DOWN, 0L, 50f))
        // Holding the finger down while two seconds of looper time pass turns the press into a
        // long press, which opens the FAB actions.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(ScreenState.FAB_ACTIONS, a.screen())
        a.touchFab(Triple(MotionEvent.ACTION_UP, 2000L, 50f))
        // Moving from y 300 to y 100 within 20 ms is an upward fling, which also opens search.
        a.touchFab(Triple(MotionEvent.ACTION_DOWN, 0L, 300f), Triple(MotionEvent.ACTION_MOVE, 10L, 200f), Triple(MotionEvent.ACTION_UP, 20L, 100f))
        assertEquals(ScreenState.SEARCH, a.screen())
    }

    @Test
    fun backLeavesSearchAndKeepsHomeOpen() {
        val a = start()
        a.touchFab(Triple(MotionEvent.ACTION_DOWN, 0L, 50f), Triple(MotionEvent.ACTION_UP, 20L, 50f))
        // The first back leaves search for the default screen; the second back on the default
        // screen keeps it there.
        repeat(2) {
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a.window.decorView.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            assertEquals(ScreenState.DEFAULT, a.screen())
        }
        // Back on the home screen never finishes the activity.
        assertFalse(a.isFinishing)
    }

    @Test
    fun hideStatusBarNeedsPurchaseUnlessForced() {
        val a = start()
        val fullscreen = { a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0 }
        prefs.edit().putBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", true).commit()
        // With no purchase, the stored preference alone does not make the window fullscreen.
        assertFalse(fullscreen())
        a.setHideStatusBar(true)
        assertTrue(fullscreen())
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // Every bit of the 514 mask must be set in the system UI flags.
        assertEquals(514, a.window.decorView.systemUiVisibility and 514)
    }

    @Test
    fun homeIntentGoesHome() {
        val a = start()
        // A MAIN intent with the HOME category, delivered to the running activity, switches to the
        // home screen.
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        assertEquals(ScreenState.HOME, a.screen())
    }

    @Test
    fun menuKeyOpensMenuWhoseSettingsButtonOpensSettings() {
        val a = start()
        a.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(a.getString(R.string.home_menu_title), a.findViewById<TextView>(R.id.dialog_title).text.toString())
        // Opening settings from the menu also stores SETTINGS_OPENED.
        a.rootView.findViewWithText(a.getString(R.string.home_menu_settings))!!.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(prefs.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false))
    }

    @Test
    fun pauseDropsDialogAndResumeShowsPending() {
        val a = start()
        val dialogs = a.appComponent.getDialogHost()
        // A dialog whose summary is the menu title, so its presence can be checked by text.
        val shown = dralalio.launcher.dialog.ActionDialog(a, true) { setSummaryRes(R.string.home_menu_title) }
        dialogs.show(shown)
        assertTrue(dialogs.isQueued(shown))
        // Pausing takes the shown dialog off screen and out of the queue.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialogs.isQueued(shown))
        assertNull(a.rootView.findViewWithText(a.getString(R.string.home_menu_title)))
        val pending = dralalio.launcher.dialog.ActionDialog(a, true) { setSummaryRes(R.string.home_menu_settings) }
        // A dialog shown while paused stays hidden until resume.
        dialogs.show(pending)
        assertNull(a.rootView.findViewWithText(a.getString(R.string.home_menu_settings)))
        controller.resume()
        assertNotNull(a.rootView.findViewWithText(a.getString(R.string.home_menu_settings)))
    }

    /**
     * Returns the first view whose text matches, or null when none does.
     */
    private fun View.findViewWithText(text: String): View? =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()

    @Test
    fun localeEditSettingRegistersReceiverUnlessExtrasUnreadable() {
        // A raw map of one entry: a count of 1, the key "k" and the int 999, with nothing after
        // it.
        val map = Parcel.obtain().apply { writeInt(1); writeString("k"); writeInt(999) }
        // Wraps the map as bundle data: a length, the marker int and the map bytes, then rewinds
        // so the Bundle can read it.
        val bad = Parcel.obtain().apply { writeInt(map.dataSize()); writeInt(0x4C444E42); appendFrom(map, 0, map.dataSize()); setDataPosition(0) }
        val broken = Intent(LocaleIntents.ACTION_EDIT_SETTING).replaceExtras(Bundle().apply { readFromParcel(bad) })
        val rejected = start(broken)
        // Extras that cannot be read stop the activity from binding the locale receiver.
        assertNull(rejected.appComponent.getLocaleReceiver().activity)
        controller.destroy()
        val a = start(Intent(LocaleIntents.ACTION_EDIT_SETTING))
        // A readable edit-setting intent binds the locale receiver to this activity.
        assertSame(a, a.appComponent.getLocaleReceiver().activity)
        // In edit-setting mode a tap on the FAB finishes the activity and returns "search" as the
        // blurb.
        a.touchFab(Triple(MotionEvent.ACTION_DOWN, 0L, 50f), Triple(MotionEvent.ACTION_UP, 20L, 50f))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
        assertEquals("search", shadowOf(a).resultIntent.getStringExtra(LocaleIntents.EXTRA_BLURB))
        // A plain start after that is not in edit-setting mode and stays open.
        assertFalse(start().isFinishing)
    }

    @Test
    fun permissionResultsReachRequestPermission() {
        val a = start()
        // A visit to Settings: the resumed home asks again.
        controller.pause()
        Robolectric.buildActivity(SettingsActivity::class.java).setup().pause().stop().destroy()
        controller.resume()
        val permission = Manifest.permission.READ_CALENDAR
        listOf(PackageManager.PERMISSION_GRANTED to PermissionResult.GRANTED, PackageManager.PERMISSION_DENIED to PermissionResult.DENIED,
            PackageManager.PERMISSION_DENIED to PermissionResult.DENIED_FOREVER).forEach { (grant, expected) ->
            shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(permission, expected == PermissionResult.DENIED)
            // The request suspends until the result arrives, so it runs in a coroutine on the
            // activity.
            val result = a.async { a.appComponent.permissionHelper.requestPermission(permission) }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(permission, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
            // Feeds the grant result back through the activity using the helper's request code.
            a.onRequestPermissionsResult(PermissionHelper.REQUEST_PERMISSION, arrayOf(permission), intArrayOf(grant))
            shadowOf(Looper.getMainLooper()).idle()
            // getCompleted throws if the request had not finished, so this also checks that the
            // result resumed it.
            assertEquals(expected, result.getCompleted())
        }
    }
}
