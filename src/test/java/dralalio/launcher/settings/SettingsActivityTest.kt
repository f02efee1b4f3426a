package dralalio.launcher.settings

import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dralalio.launcher.R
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
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private lateinit var a: SettingsActivity

    @Before
    fun setUp() {
        prefs.edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true).commit()
        a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun idle() = ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

    private fun row(titleRes: Int): View {
        val list = a.findViewById<RecyclerView>(R.id.settings_list)!!
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            idle()
            for (j in 0 until list.childCount) list.getChildAt(j).takeIf {
                it.findViewById<TextView>(android.R.id.title)?.text == a.getText(titleRes) }?.let { return it }
        }
        throw AssertionError(a.getString(titleRes))
    }

    private fun View.widget() = findViewById<ViewGroup>(R.id.pref_widget_frame)!!.getChildAt(0)

    @Test
    fun switchRowWritesItsKey() {
        val row = row(R.string.pref_hide_status_bar)
        row.performClick()
        assertTrue(prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false))
        assertTrue((row.widget() as Switch).isChecked)
    }

    @Test
    fun iconShapeRowOpensItsSheetWithOneShapeCheckedAndAnOutsideTapClosesIt() {
        val base = a.rootView.childCount
        row(R.string.icon_shape).performClick()
        idle()
        val title = a.findViewById<TextView>(R.id.choice_title)!!
        assertEquals(a.getString(R.string.icon_shape), title.text.toString())
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(title.parent as View).state)
        val options = a.findViewById<RadioGroup>(R.id.choice_options)!!
        val buttons = (0 until options.childCount).map { options.getChildAt(it) as RadioButton }
        buttons[2].performClick()
        buttons[1].performClick()
        assertEquals(listOf(false, true, false, false), buttons.map { it.isChecked })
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
        assertEquals(View.GONE, summary.visibility)
        row.performClick()
        assertTrue((row.widget() as CheckBox).isChecked)
        assertEquals(View.VISIBLE, summary.visibility)
        assertEquals(a.getString(R.string.pref_about_summary), summary.text.toString())
        row.performClick()
        assertEquals(View.GONE, summary.visibility)
    }
}
