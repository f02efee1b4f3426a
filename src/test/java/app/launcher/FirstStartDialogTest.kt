/*
 * Tests the first-start dialog on a fresh home activity. Accepting records the terms and moves to
 * the onboarding step. The terms text opens its two links. Declining shows a tooltip toast, but
 * only after the window has reported a system UI visibility change. start marks the app visible
 * through the view root and then advances the main looper three seconds before each test looks at
 * the dialog.
 */
package app.launcher

import android.preference.PreferenceManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FirstStartDialogTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also {
        val root = it.window.decorView.parent
        // dispatchAppVisibility is not public on the decor view's parent, so it is reached by
        // reflection and called with true.
        root.javaClass.getDeclaredMethod("dispatchAppVisibility", Boolean::class.java).apply { isAccessible = true }.invoke(root, true)
        idle(3000)
    }

    @Test
    fun acceptShowsLoadingThenHomeAndNeverAgain() {
        val a = start()
        val added = ArrayList<View>()
        // Every child added to the root view is recorded, so the test can later find a loading
        // view that was shown and then removed.
        a.rootView.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { added += child }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        val positive = a.findViewById<View>(R.id.button_positive)!!
        assertEquals(View.VISIBLE, positive.visibility)
        positive.performClick()
        idle(3000)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("dralalio.launcher.key.TERMS_ACCEPTED", false))
        // A loading view counts if its first child is a ProgressBar and it has since been
        // detached.
        assertTrue(added.any { (it as? ViewGroup)?.getChildAt(0) is ProgressBar && it.parent == null })
        assertNull(a.findViewById(R.id.logo))
        assertEquals(a.getString(R.string.onboarding_bundle), a.findViewById<TextView>(R.id.dialog_title)!!.text.toString())
        (app as LauncherApplication).onTerminate()
        // After the application is terminated, a second home must not show the logo either.
        assertNull(start().findViewById(R.id.logo))
    }

    @Test
    fun termsLinksOpenTheirUrls() {
        val a = start()
        val legal = a.findViewById<TextView>(R.id.legal_text)!!
        val text = legal.text as Spanned
        // Each clickable span is clicked in turn. Its covered text is paired with the data of the
        // activity it started, so the order of the links does not matter.
        val opened = text.getSpans(0, text.length, ClickableSpan::class.java).associate {
            it.onClick(legal)
            text.substring(text.getSpanStart(it), text.getSpanEnd(it)) to shadowOf(a).nextStartedActivity.dataString
        }
        assertEquals(mapOf(a.getString(R.string.terms_privacy_policy) to "https://app.example/privacy",
            a.getString(R.string.terms_terms_of_service) to "https://app.example/tos"), opened)
    }

    @Test
    fun declineShowsTooltipOnceVisible() {
        val a = start()
        val negative = a.findViewById<View>(R.id.button_negative)!!
        negative.performClick()
        assertNull(ShadowToast.getLatestToast())
        // The first click, before any visibility change, shows no toast. After the dispatch and
        // one second of idling, a click shows the decline tooltip.
        a.window.decorView.dispatchSystemUiVisibilityChanged(0)
        idle(1000)
        negative.performClick()
        assertEquals(a.getString(R.string.button_decline_tooltip), ShadowToast.getTextOfLatestToast())
    }
}
