/*
 * Robolectric tests that start HomeActivity with a chosen onboarding-flag long in the default
 * shared preferences, then check which tip dialog appears and what long is stored afterwards.
 * home() writes the preferences before the activity is built. accept() checks the dialog title,
 * clicks the primary button and drains the main looper. Each test then reads the stored long back
 * or inspects the views, and one test drives the flags object and billing manager from the app
 * component instead of the UI.
 */
package app.launcher

import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import dralalio.launcher.R
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OnboardingFlagsTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private val flagsKey = "dralalio.launcher.key.ONBOARDING_FLAGS"

    private fun home(flags: Long? = null): HomeActivity {
        // The Kotlin apply block adds the flag long only when one is given, so home() without an
        // argument leaves the key absent. commit writes synchronously, so the activity sees both
        // values when it is created.
        prefs.edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true).apply { flags?.let { putLong(flagsKey, it) } }.commit()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * Runs main-looper tasks that fall due within the next two seconds of looper time, so work
     * posted with a delay also runs before the assertions.
     */
    private fun idle() = ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    /**
     * Null when no dialog title view exists, which the no-tip test relies on.
     */
    private fun HomeActivity.tip() = findViewById<TextView>(R.id.dialog_title)?.text?.toString()

    private fun HomeActivity.accept(tip: Int) {
        assertEquals(getString(tip), tip())
        findViewById<View>(R.id.button_primary)!!.performClick()
        idle()
    }

    @Test
    fun bundleTipClearsTheDefaultBundleSteps() {
        home().accept(R.string.onboarding_bundle)
        assertEquals(0x3C0L, prefs.getLong(flagsKey, 0))
    }

    @Test
    fun leftAlphabetTipOpensTheChoiceSheetAndMarksItsBit() {
        // 0x3D8 lacks bit 0x20; accepting the tip sets it, giving 0x3F8.
        val a = home(0x3D8)
        a.accept(R.string.left_alphabet_onboarding_message)
        assertEquals(0x3F8L, prefs.getLong(flagsKey, 0))
        assertNotNull(a.findViewById(R.id.choice_options))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun bundleTipClearsAllBundleStepsOnTablet() {
        home().accept(R.string.onboarding_bundle)
        // Under the sw600dp qualifier the same tip leaves 0xC0, not the 0x3C0 stored on a
        // phone-sized screen.
        assertEquals(0xC0L, prefs.getLong(flagsKey, 0))
    }

    @Test
    fun setFlagSkipsUnchangedBitsAndValidationNeedsPremium() {
        val c = home().appComponent
        val flags = c.onboardingFlags
        // Marking 0x80 on a missing key writes nothing, while marking 0x40 stores 0x3F8, so only a
        // call that changes a bit commits.
        flags.markFlag(0x80)
        assertFalse(prefs.contains(flagsKey))
        assertTrue(flags.needsFlag(0x40))
        flags.markFlag(0x40)
        assertEquals(0x3F8L, prefs.getLong(flagsKey, 0))
        assertFalse(flags.needsFlag(0x40))
        assertFalse(flags.needsFlag(1))
        // Response code 0 is OK; a lifetime purchase delivered here turns needsFlag(1) from false
        // to true.
        c.billingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
            mutableListOf(Purchase("""{"purchaseToken":"t","productId":"license_lifetime"}""", "")))
        assertTrue(flags.needsFlag(1))
    }

    @Test
    fun noTipRegisteredOnceTheCoreStepsAreDone() {
        // needsFlag(0x100) still reports true, yet no dialog appears after idling.
        val a = home(0x2F8)
        assertTrue(a.appComponent.onboardingFlags.needsFlag(0x100))
        idle()
        assertNull(a.tip())
    }

    @Test
    fun calendarTipOfferedAtStartWhileEventsOnAndPermissionMissing() {
        // Robolectric grants no runtime permissions by default, so the calendar permission is
        // missing.
        prefs.edit().putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true).commit()
        val a = home(0x3F8)
        idle()
        assertEquals(a.getString(R.string.dialog_permission_required_calendar_appointments), a.tip())
    }

    @Test
    fun notificationTipIsDoneOnceTheListenerConnects() {
        // 0x3E8 lacks bit 0x10; after the listener's onListenerConnected the stored value has it
        // set, giving 0x3F8.
        home(0x3E8).accept(R.string.notification_onboarding_title)
        Robolectric.buildService(NotificationListener::class.java).create().get().onListenerConnected()
        idle()
        assertEquals(0x3F8L, prefs.getLong(flagsKey, 0))
    }
}
