package app.launcher

import android.preference.PreferenceManager
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FabIconTypeSetterTest {
    @Test
    fun writesTwoOnConfirmAndOneOnDecline() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        prefs.edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true).putLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0x3F8).commit()
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        a.show { it.setSummary("Icon"); it.setCheckChangedAction(FabIconTypeSetter) }
        val box = a.findViewById<View>(R.id.dialog_checkbox)!!
        box.performClick()
        assertEquals(2, prefs.getInt("dralalio.launcher.key.FAB_ICON_TYPE", 0))
        box.performClick()
        assertEquals(1, prefs.getInt("dralalio.launcher.key.FAB_ICON_TYPE", 0))
    }
}
