/*
 * Exercises the action dialog that HomeActivity.show adds on top of the activity's root view.
 * setUp stores accepted terms and onboarding flags before building the activity, so home opens
 * straight to its normal screen. The test fills every field, checks that each is shown with its
 * text, clicks the primary button, and checks inside the dismiss callback that the dialog view is
 * already gone. A later show on the same activity is expected to throw IllegalStateException.
 */
package dralalio.launcher.dialog

import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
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
class ConfirmDialogTest {
    private lateinit var a: HomeActivity

    @Before
    fun setUp() {
        // commit writes synchronously, so the values are there before the activity is created on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true).putLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0x3F8).commit()
        a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun idle() = ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    /**
     * Returns null for a missing or non-visible view, so the list comparison below also checks
     * visibility.
     */
    private fun text(id: Int) = a.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    private fun click(id: Int) = a.findViewById<View>(id)!!.performClick()

    @Test
    fun confirmShowsFieldsRunsActionAndRemovesViews() {
        // The dialog view is expected as the new child at this index.
        val base = a.rootView.childCount
        var removed = false
        a.show {
            it.setSummary("Title"); it.setMessage("Message"); it.setIconRes(R.drawable.ic_light_bulb_24dp)
            it.setMessageWithButtons("OK", "No") { d, _ -> d.dismiss(object : ActionDialog.OnDismissListener {
                // Compares the child count at callback time, so this is true only if the dialog
                // view was removed before onDismissed ran.
                override fun onDismissed() { removed = a.rootView.childCount == base }
            }) }
        }
        idle()
        // After two seconds of idling, the added view must be fully opaque.
        assertEquals(1f, a.rootView.getChildAt(base).alpha)
        assertEquals(listOf("Title", "Message", "OK", "No"), listOf(R.id.dialog_title, R.id.dialog_message, R.id.button_primary, R.id.button_secondary).map(::text))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.dialog_icon)!!.visibility)
        click(R.id.button_primary)
        idle()
        assertTrue(removed)
        // Expected to throw after the earlier dialog's use on this activity.
        assertThrows(IllegalStateException::class.java) { a.show { it.setMessage("Message") } }
    }
}
