package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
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

@RunWith(RobolectricTestRunner::class)
class WidgetItemTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component by lazy { LauncherApplication.getOrCreateComponent(app) }
    private val provider = AppWidgetProviderInfo().apply {
        provider = ComponentName(app.packageName, "Clock")
        providerInfo = ActivityInfo().apply { applicationInfo = app.applicationInfo; packageName = app.packageName; name = "Clock" }
        minResizeWidth = 600
        minResizeHeight = 100
        minHeight = 100
    }

    @Before
    fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true)
            .putLong("dralalio.launcher.key.ONBOARDING_FLAGS", -1L).commit()
        shadowOf(AppWidgetManager.getInstance(app)).apply {
            addInstalledProvider(provider)
            setAllowedToBindAppWidgets(true)
        }
    }

    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also {
        component.screenHost.navigateToHome()
        shadowOf(Looper.getMainLooper()).idle()
        it.findViewById<View>(R.id.root_view).apply { measure(exactly(1080), exactly(1920)); layout(0, 0, 1080, 1920) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    private fun HomeActivity.attachment() = findViewById<RecyclerView>(R.id.recycler_view).let { list ->
        (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<WidgetAttachment>().single()
    }

    private fun stored() = component.database.widgetDao.queryAll(component.users)

    @Test
    fun storedWidgetShowsSizedAndIsRemovedThroughItsDialog() {
        val activity = home()
        val item = component.widgetHost.addWidget(provider, 80)!!
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.root_view).apply { measure(exactly(1080), exactly(1920)); layout(0, 0, 1080, 1920) }
        shadowOf(Looper.getMainLooper()).idle()
        val frame = activity.attachment().view as FrameLayout
        val host = frame.getChildAt(0) as LauncherWidgetView
        val lp = host.layoutParams as FrameLayout.LayoutParams
        assertEquals(item.heightPx, lp.height)
        assertEquals(frame.width - component.storage.scrollbarWidth, lp.width)
        assertEquals(1, lp.gravity)

        item.setStartAligned(true)
        item.updateWidthPercent(50)
        item.updateWidgetSize(frame, host, false)
        item.persistFlags()
        item.pushWidgetSize()
        assertEquals(8388611, (host.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(listOf(64 to 50), stored().map { it.flags to it.widthPercent })

        item.onUnbind(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val ok = ArrayList<View>()
        while (ok.isEmpty()) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            activity.window.decorView.findViewsWithText(ok, activity.getString(R.string.button_okay), View.FIND_VIEWS_WITH_TEXT)
        }
        ok.first().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(stored().isEmpty())
        assertFalse(item in component.homeViewModel.items)
    }

    @Test
    fun widthIsFlooredAndHeightClamped() {
        val item = component.widgetHost.addWidget(provider, 80)!!
        val root = FrameLayout(app).apply { layoutParams = android.view.ViewGroup.MarginLayoutParams(1000, 300); layout(0, 0, 1000, 300) }
        val host = LauncherWidgetView(app)
        item.applyProviderInfo(provider)
        item.updateWidthPercent(10)
        item.updateWidgetSize(root, host, true)
        assertEquals(600, host.layoutParams.width)
        val max = app.resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        assertEquals(max, item.clampResizeHeight(max * 2))
        assertEquals(item.clampResizeHeight(0), item.clampResizeHeight(1))
        item.layoutMode = 5
        assertThrows(RuntimeException::class.java) { item.updateWidgetSize(root, host, true) }
    }
}
