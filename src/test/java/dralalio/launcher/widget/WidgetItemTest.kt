/*
 * Robolectric tests for a home-screen widget item: a fake provider is registered with the shadow
 * AppWidgetManager, a widget is added through the widget host, and the home activity is laid out
 * at a fixed 1080x1920 size. The tests then check the host view's layout params and the database
 * row. setUp must run before home() so the preferences and binding permission exist when the
 * activity starts. Menu actions go through long-press dialogs that are found by their label text.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetItemTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component by lazy { LauncherApplication.getOrCreateComponent(app) }
    /**
     * minResizeWidth of 600 is the floor that widthIsFlooredAndHeightClamped expects when a small
     * width percent is requested.
     */
    private val provider = AppWidgetProviderInfo().apply {
        provider = ComponentName(app.packageName, "Clock")
        providerInfo = ActivityInfo().apply { applicationInfo = app.applicationInfo; packageName = app.packageName; name = "Clock" }
        minResizeWidth = 600
        minResizeHeight = 100
        minHeight = 100
    }

    @Before
    fun setUp() {
        // commit() writes synchronously, so the activity built later already sees terms accepted
        // and every onboarding flag bit set by -1L.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true)
            .putLong("dralalio.launcher.key.ONBOARDING_FLAGS", -1L).commit()
        shadowOf(AppWidgetManager.getInstance(app)).apply {
            addInstalledProvider(provider)
            setAllowedToBindAppWidgets(true)
        }
    }

    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also {
        component.screenHost.navigateToHome()
        it.layout()
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    private fun HomeActivity.layout() {
        // Lets delayed main-looper tasks run before measuring; the final idle() runs anything
        // posted during layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        findViewById<View>(R.id.root_view).apply { measure(exactly(1080), exactly(1920)); layout(0, 0, 1080, 1920) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() throws unless exactly one bound row is a WidgetAttachment, so each test adds only
     * one widget.
     */
    private fun HomeActivity.attachment() = findViewById<RecyclerView>(R.id.recycler_view).let { list ->
        (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<WidgetAttachment>().single()
    }

    /** Long-presses the widget's row and taps [labels] in the dialogs that follow. */
    private fun HomeActivity.menu(vararg labels: Int) {
        attachment().view.performLongClick()
        for (label in labels) {
            val found = ArrayList<View>()
            // Polls until a view showing the label exists, re-running layout() each pass so queued
            // dialog work can appear.
            while (found.isEmpty()) {
                Thread.sleep(10)
                layout()
                window.decorView.findViewsWithText(found, getString(label), View.FIND_VIEWS_WITH_TEXT)
            }
            // Takes the last match in traversal order when several views carry the same text.
            found.last().performClick()
            layout()
        }
    }

    private fun stored() = component.database.widgetDao.queryAll(component.users)

    @Test
    @Config(qualifiers = "w1080dp")
    fun storedWidgetShowsSizedAndItsMenuSizesPlacesAndRemovesIt() {
        val activity = home()
        val item = component.widgetHost.addWidget(provider, 80)!!
        activity.layout()
        val frame = activity.attachment().view as FrameLayout
        val host = frame.getChildAt(0) as LauncherWidgetView
        val lp = { host.layoutParams as FrameLayout.LayoutParams }
        val margin = { (frame.layoutParams as ViewGroup.MarginLayoutParams).marginStart }
        // Width before margins, the base that the 75% check in the assertion below multiplies.
        val full = lp().width + 2 * margin()
        assertEquals(item.heightPx, lp().height)
        // Initially the widget spans the frame minus the scrollbar and is centred horizontally,
        // since gravity 1 is CENTER_HORIZONTAL.
        assertEquals(frame.width - component.storage.scrollbarWidth, lp().width)
        assertEquals(1, lp().gravity)

        activity.menu(R.string.widget_menu_width, R.string.percent_75, R.string.widget_align_start, R.string.widget_full_width)
        // Clicks the root view's last-added child.
        activity.rootView.run { getChildAt(childCount - 1).performClick() }
        activity.menu(R.string.widget_menu_height, R.string.percent_50)
        activity.rootView.run { getChildAt(childCount - 1).performClick() }
        activity.layout()
        // 8388611 is Gravity.START, matching the align-start choice.
        assertEquals(listOf((0.75f * full).toInt(), 240, 8388611), lp().run { listOf(width, height, gravity) })
        assertEquals(0, margin())
        assertEquals(listOf(listOf(64, 75, 240, 1)), stored().map { listOf(it.flags, it.widthPercent, it.heightDp, it.layoutMode) })

        activity.menu(R.string.item_menu_remove, R.string.button_okay)
        assertTrue(stored().isEmpty())
        assertFalse(item in component.homeViewModel.items)
    }

    @Test
    fun widthIsFlooredAndHeightClamped() {
        val item = component.widgetHost.addWidget(provider, 80)!!
        val root = FrameLayout(app).apply { layoutParams = ViewGroup.MarginLayoutParams(1000, 300); layout(0, 0, 1000, 300) }
        val host = LauncherWidgetView(app)
        item.applyProviderInfo(provider)
        // 10% of the 1000 px root is 100 px, below minResizeWidth, so the width is floored to 600.
        item.updateWidthPercent(10)
        item.updateWidgetSize(root, host, true)
        assertEquals(600, host.layoutParams.width)
        val max = app.resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        assertEquals(max, item.clampResizeHeight(max * 2))
        // Heights 0 and 1 both clamp to the same lower bound.
        assertEquals(item.clampResizeHeight(0), item.clampResizeHeight(1))
        item.layoutMode = 5
        // An unsupported layout mode makes updateWidgetSize throw.
        assertThrows(RuntimeException::class.java) { item.updateWidgetSize(root, host, true) }
    }
}
