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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true).putLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0x3F8).commit()
        a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun idle() = ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    private fun text(id: Int) = a.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun confirm() {
        val base = a.rootView.childCount
        var removed = false
        a.show {
            it.setSummary("Title"); it.setMessage("Message")
            it.setMessageWithButtons("OK", "No") { d, _ -> d.dismiss(object : ActionDialog.OnDismissListener {
                override fun onDismissed() { removed = a.rootView.childCount == base }
            }) }
        }
        println("children " + base + " -> " + a.rootView.childCount)
        val dim = a.rootView.getChildAt(base)
        println("dim a=" + dim.alpha)
        idle()
        println("dim a=" + dim.alpha)
        println(listOf(text(R.id.dialog_title), text(R.id.dialog_message), text(R.id.button_primary), text(R.id.button_secondary), text(R.id.button_neutral)))
        a.findViewById<View>(R.id.button_primary)!!.performClick()
        println("after click " + a.rootView.childCount + " " + removed)
        idle()
        println("after idle " + a.rootView.childCount + " " + removed)
    }
}
