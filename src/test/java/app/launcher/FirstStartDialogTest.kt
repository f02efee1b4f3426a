package app.launcher

import android.os.Looper
import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FirstStartDialogTest {
    private fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also {
        val root = it.window.decorView.parent
        root.javaClass.getDeclaredMethod("dispatchAppVisibility", Boolean::class.java).apply { isAccessible = true }.invoke(root, true)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    }

    private fun dump(v: View, d: String = "") {
        println(d + v.javaClass.simpleName + " " + (try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" }) + " vis=" + v.visibility + " a=" + v.alpha)
        if (v is android.view.ViewGroup && d.length < 4) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$d  ")
    }

    @Test
    fun explore() {
        val a = start()
        dump(a.rootView)
        a.findViewById<View>(R.id.button_positive)!!.performClick()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        dump(a.rootView)
    }
}
