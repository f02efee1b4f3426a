/*
 * Robolectric tests that drive the settings screen through its visible rows and check what each
 * row writes to the default shared preferences or opens. Every test finds its row with row(),
 * which scrolls the settings RecyclerView one position at a time and matches row titles against
 * string resources, then clicks the row and idles the main looper so posted work runs. Assertions
 * read back preference keys or the sheets, dialogs and widgets the click produced. One test also
 * builds a HomeActivity, because the FAB tap action row hands off to the home screen.
 */
package dralalio.launcher.settings

import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ScreenState
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Reads the same default preference store the activity uses, so a value written by a click can
     * be asserted straight away.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private lateinit var a: SettingsActivity

    @Before
    fun setUp() {
        // commit() writes synchronously, so the flag is stored before the activity is built on the
        // next line.
        prefs.edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true).commit()
        a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /**
     * Runs main looper tasks due within the next two seconds, enough for posted layout passes and
     * sheet animations to finish.
     */
    private fun idle() = ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

    /**
     * Returns the list row whose title equals the text of titleRes, or throws an AssertionError
     * carrying that title.
     */
    private fun row(titleRes: Int): View {
        val list = a.findViewById<RecyclerView>(R.id.settings_list)!!
        // Only attached children can be searched, so each adapter position is scrolled into view
        // and laid out before its children are scanned.
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            idle()
            for (j in 0 until list.childCount) list.getChildAt(j).takeIf {
                // Compares with getText so styled and plain titles match the same way; the first
                // matching child ends the search.
                it.findViewById<TextView>(android.R.id.title)?.text == a.getText(titleRes) }?.let { return it }
        }
        throw AssertionError(a.getString(titleRes))
    }

    /**
     * A row's control (Switch or CheckBox) is the first child of its widget frame.
     */
    private fun View.widget() = findViewById<ViewGroup>(R.id.pref_widget_frame)!!.getChildAt(0)

    @Test
    fun switchRowWritesItsKey() {
        val row = row(R.string.pref_hide_status_bar)
        // HIDE_STATUS_BAR reads false when unset, so one click must turn it on and check the
        // switch.
        row.performClick()
        assertTrue(prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false))
        assertTrue((row.widget() as Switch).isChecked)
    }

    @Test
    fun iconShapeRowOpensItsSheetWithOneShapeCheckedAndAnOutsideTapClosesIt() {
        // The sheet adds views to the root, so the count before opening is the baseline the
        // outside tap must restore.
        val base = a.rootView.childCount
        row(R.string.icon_shape).performClick()
        idle()
        val title = a.findViewById<TextView>(R.id.choice_title)!!
        assertEquals(a.getString(R.string.icon_shape), title.text.toString())
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(title.parent as View).state)
        val options = a.findViewById<RadioGroup>(R.id.choice_options)!!
        val buttons = (0 until options.childCount).map { options.getChildAt(it) as RadioButton }
        // Clicking index 2 then index 1 checks that the group keeps only the last choice, giving
        // the pattern false, true, false, false over four shapes.
        buttons[2].performClick()
        buttons[1].performClick()
        assertEquals(listOf(false, true, false, false), buttons.map { it.isChecked })
        // The second view added after the baseline is the area outside the sheet; tapping it
        // dismisses the sheet and removes its views.
        a.rootView.getChildAt(base + 1).performClick()
        idle()
        assertEquals(base, a.rootView.childCount)
        // Back on the shape it opened with: nothing to write.
        assertFalse(prefs.contains("dralalio.launcher.key.ICON_SHAPE"))
    }

    @Test
    fun checkBoxTextRowShowsItsSummaryOnlyWhenChecked() {
        val row = row(R.string.pref_about)
        val summary = row.findViewById<TextView>(android.R.id.message)!!
        // The summary starts hidden and is shown only while the CheckBox is checked, so two clicks
        // cover both states.
        assertEquals(View.GONE, summary.visibility)
        row.performClick()
        assertTrue((row.widget() as CheckBox).isChecked)
        assertEquals(View.VISIBLE, summary.visibility)
        assertEquals(a.getString(R.string.pref_about_summary), summary.text.toString())
        row.performClick()
        assertEquals(View.GONE, summary.visibility)
    }

    /**
     * Returns null when the view is missing or not VISIBLE, so a hidden button or message fails
     * the list comparison.
     */
    private fun text(id: Int) = a.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun fabIconRowOffersTheLicenseUnpaidAndTogglesTheIconPaid() {
        // Without a license the row opens a dialog offering the purchase instead of the icon
        // choice.
        row(R.string.pref_fab_icon).performClick()
        idle()
        assertEquals(listOf("Get a license", "Needs a license", "Keep disabled"),
            listOf(R.id.button_primary, R.id.dialog_message, R.id.button_secondary).map(::text))
        // The primary button opens the license screen; its secondary button, found through the
        // header's parent, closes it again.
        a.findViewById<View>(R.id.button_primary).performClick()
        idle()
        (a.findViewById<View>(R.id.header_text_view).parent as View).findViewById<View>(R.id.button_secondary).performClick()
        idle()
        assertNull(a.findViewById(R.id.header_text_view))
        // Response code 0 is the Play Billing OK code; this delivers a lifetime license purchase
        // as the billing client would.
        a.appComponent.billingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
            mutableListOf(Purchase("""{"purchaseToken":"t","productId":"license_lifetime"}""", "")))
        // With the license held, the same dialog's primary button stores icon type 2 and its
        // secondary stores type 1.
        for ((button, type) in listOf(R.id.button_primary to 2, R.id.button_secondary to 1)) {
            row(R.string.pref_fab_icon).performClick()
            idle()
            a.findViewById<View>(button).performClick()
            assertEquals(type, prefs.getInt("dralalio.launcher.key.FAB_ICON_TYPE", 0))
        }
    }

    @Test
    fun fabTapActionRowListsTheActionsOnHomeAndTheChosenOneRunsOnTap() {
        // The home activity must exist before the row is clicked, because the row finishes
        // settings and shows its list on home.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        row(R.string.pref_fab_tap_action).performClick()
        assertTrue(a.isFinishing)
        // Lays the home root out at exactly 1000 by 1000 pixels so the RecyclerView has attached
        // rows to read.
        val spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        home.rootView.apply { measure(spec, spec); layout(0, 0, 1000, 1000) }
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // The check mark marks the current action, Search, which is the default before anything is
        // stored.
        assertEquals(listOf("Search ✓", "Home"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        rows[1].performClick()
        assertEquals("home", prefs.getString("dralalio.launcher.key.FAB_TAP_ACTION", null))
        val t = SystemClock.uptimeMillis()
        // A down then an up 20 ms later at the same point is a short tap on the FAB, which must
        // now run the stored "home" action.
        for ((action, dt) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_UP to 20))
            home.findViewById<View>(R.id.large_fab).dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 10f, 50f, 0))
        assertEquals(ScreenState.HOME, home.appComponent.screenHost.currentScreen.state)
    }

    @Test
    fun unitsRowShowsTheSampleConditionsInTheChosenUnit() {
        // Start from the non-metric setting, so the first opening shows the first list of
        // temperatures.
        prefs.edit().putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", false).commit()
        // Each pair is the option clicked after checking and the samples expected when the sheet
        // opens; the second list is the first converted from Fahrenheit to Celsius and rounded,
        // for example 82 to 28, 28 to -2 and 32 to 0.
        for ((option, temperatures) in listOf(0 to listOf(82, 61, 54, 72, 79, 28, 50, 64, 32, 37), 1 to listOf(28, 16, 12, 22, 26, -2, 10, 18, 0, 3))) {
            row(R.string.pref_metric_units).performClick()
            idle()
            val options = a.findViewById<RadioGroup>(R.id.choice_options)!!
            // The sample temperatures are the last child of the sheet that holds the option group.
            val samples = (options.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) as ViewGroup }
            // The check runs before the click, so the second opening shows the unit chosen by
            // option 0 in the first pass.
            assertEquals(temperatures.map { "$it°" }, (0 until samples.childCount).map { (samples.getChildAt(it) as TextView).text.toString() })
            options.getChildAt(option).performClick()
            // The last view added to the root is the outside area; tapping it closes the sheet
            // before the next pass.
            a.rootView.getChildAt(a.rootView.childCount - 1).performClick()
            idle()
        }
    }
}
