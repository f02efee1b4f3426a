package app.launcher

import android.preference.PreferenceManager
import com.airbnb.lottie.LottieAnimationView
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchAnimationLambdaTest {
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun playsTheNewFontAnimationAfter600Ms() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true).putLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0x3F8).commit()
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val root = a.window.decorView.parent
        root.javaClass.getDeclaredMethod("dispatchAppVisibility", Boolean::class.java).apply { isAccessible = true }.invoke(root, true)
        val dialog = ActionDialog(a, true) { setSummary("New font") }.createViewHolder(a) as ConfirmDialog
        a.dialogManager.show(dialog, true)
        val view = dialog.getBottomSheetGroup().findViewById<LottieAnimationView>(R.id.animation_view)!!
        LaunchAnimationLambda.launchAnimation(dialog, dialog.getBottomSheetGroup())
        Thread.sleep(300)
        idle(500)
        assertNull(view.composition)
        repeat(100) { if (view.composition == null) { Thread.sleep(20); idle(100) } }
        idle(2000)
        assertEquals(1f, view.progress)
    }
}
