/*
 * Tests the weather manager against a home activity with location lookups replaced by Robolectric
 * shadows: the geocoder knows only Berlin and Paris, and the fused location client reports
 * Berlin's coordinates. Tests open the location options, click dialog buttons found by their text,
 * and wait with until() for work that finishes off the main thread before checking the stored
 * location and its display name. Further tests cover the unit default per locale, the condition
 * icon list, the offline dialog, and the static formatting and icon helpers.
 */
package dralalio.launcher.weather

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import app.launcher.LoggingSetup
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Tasks
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.SwitchCaseException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/** Geocoder stand-in: a fixed list of places, found by locality or by latitude. */
@Implements(Geocoder::class)
class PlacesGeocoder {
    companion object {
        /**
         * Both places are built once with Locale.US addresses and a locality, latitude and
         * longitude.
         */
        val places = listOf(Triple("Berlin", 52.52, 13.4), Triple("Paris", 48.85, 2.35)).map { (name, lat, lng) ->
            Address(Locale.US).apply { locality = name; latitude = lat; longitude = lng } }
        /**
         * Reports a geocoder as present so location search is available.
         */
        @JvmStatic @Implementation fun isPresent() = true
    }
    /**
     * Matches only on latitude within 0.01 and ignores longitude and max, so 52.52 returns Berlin.
     */
    @Implementation fun getFromLocation(lat: Double, lng: Double, max: Int) = places.filter { abs(it.latitude - lat) < 0.01 }
    /**
     * Matches the locality exactly, so "Paris" returns one address and other names return none.
     */
    @Implementation fun getFromLocationName(name: String, max: Int) = places.filter { it.locality == name }
}

/** Play location services stand-in: settings are satisfied and the current location is Berlin's. */
@Implements(LocationServices::class)
class FakeLocationServices {
    companion object {
        /**
         * Every call on the returned client gives a completed task holding Berlin's coordinates.
         */
        @JvmStatic @Implementation fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
            fake { Tasks.forResult(Location("fused").apply { latitude = 52.52; longitude = 13.4 }) }
        /**
         * Every call on the settings client gives a completed task with a null response.
         */
        @JvmStatic @Implementation fun getSettingsClient(activity: Activity): SettingsClient = fake { Tasks.forResult<LocationSettingsResponse>(null) }
        /**
         * Builds a dynamic proxy for interface T whose every method, whatever its arguments,
         * returns answer().
         */
        private inline fun <reified T> fake(crossinline answer: () -> Any?) =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> answer() } as T
    }
}

/**
 * The location package must be instrumented for the LocationServices shadow to take effect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlacesGeocoder::class, FakeLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"])
class WeatherManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Uses the application's shared component, so the weather manager here is the one the activity
     * sees.
     */
    private val app = LauncherApplication.getOrCreateComponent(context)
    private val wm = app.weatherManager
    private lateinit var a: HomeActivity

    private fun start() {
        // Stores the flags that let home open without terms or onboarding screens.
        app.preferences.edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true)
            .putLong("dralalio.launcher.key.ONBOARDING_FLAGS", -1L).commit()
        a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val root = a.window.decorView.parent
        // Reports the app as visible to the window's view root through a method reached by
        // reflection, before idling.
        root.javaClass.getDeclaredMethod("dispatchAppVisibility", Boolean::class.java).apply { isAccessible = true }.invoke(root, true)
        idle()
    }

    /**
     * Runs main looper tasks due in the next three seconds.
     */
    private fun idle() = ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    /**
     * Depth-first search for the first TextView whose text equals t; comparing strings lets styled
     * text match.
     */
    private fun View.withText(t: CharSequence): View? = if (this is TextView && text.toString() == t.toString()) this
        else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.withText(t) }
    /**
     * Fails with a NullPointerException if no view shows the text, then idles after the click.
     */
    private fun click(res: Int) = a.rootView.withText(a.getText(res))!!.performClick().also { idle() }
    /**
     * Polls for up to ten seconds of wall time without failing; the assertion after it reports a
     * timeout.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun unitsFollowLocaleAndConditionsHaveTheirIcons() {
        assertEquals(listOf(false, false, false, true),
            listOf("US", "LR", "MM", "DE").map { Locale.setDefault(Locale("en", it)); wm.usesMetricUnits })
        // Restores the US locale for the rest of the test.
        Locale.setDefault(Locale.US)
        assertEquals(listOf("clear", "rain", "windy", "clear_night", "partly_cloudy", "snow", "partly_cloudy_night", "cloudy", "sleet", "fog")
            .map { if (it == "rain") "ic_rain" else "ic_weather_$it" }, wm.buildConditionList().map { context.resources.getResourceEntryName(it.iconRes) })
    }

    @Test
    fun automaticLocationGrantedStoresLocationAndLocality() {
        // With the permission already granted, the automatic option reads the location without
        // asking.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        wm.observeUiActivity()
        idle()
        click(R.string.weather_location_automatic)
        until { wm.storedLocation != null }
        // The location comes from the fused client, Berlin's 52.52, 13.4.
        assertEquals(WeatherLocation(52.52f, 13.4f), wm.storedLocation)
        // The name joins the automatic label and the reverse-geocoded locality.
        assertEquals(a.getString(R.string.concatenation_dot, a.getText(R.string.weather_location_automatic), "Berlin"), wm.locationName)
    }

    @Test
    fun automaticLocationRefusedStoresNone() {
        start()
        wm.observeUiActivity()
        idle()
        click(R.string.weather_location_automatic)
        val request = shadowOf(a).lastRequestedPermission
        // Denies the request the automatic option made, using its own code and permissions.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertNull(wm.storedLocation)
        // After a denial nothing is stored and the location is not marked dynamic.
        assertFalse(wm.isDynamicLocation)
    }

    @Test
    fun searchStoresChosenPlaceAndClearFallsBackToNone() {
        start()
        wm.observeUiActivity()
        idle()
        click(R.string.weather_location_search)
        // Typing the place and sending the search action starts the geocoder lookup.
        a.findViewById<EditText>(R.id.location_query).apply { setText("Paris") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = a.findViewById<ViewGroup>(R.id.location_results)
        // Results arrive asynchronously, so wait until at least one row is listed.
        until { results.childCount > 0 }
        results.getChildAt(0).performClick()
        idle()
        assertEquals(WeatherLocation(48.85f, 2.35f), wm.storedLocation)
        assertEquals("Paris", wm.locationName)
        // Reopens the options so the clear button can be clicked.
        wm.showLocationOptions()
        idle()
        click(R.string.weather_location_clear)
        assertNull(wm.storedLocation)
        // Clearing removes the location and shows the no-location summary.
        assertEquals(a.getString(R.string.pref_weather_location_summary_none), wm.locationName)
    }

    @Test
    fun offlineShowsNoNetworkDialog() {
        start()
        // No active network makes the next weather update show the no-network dialog.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        wm.observeUiActivity()
        idle()
        assertNotNull(a.rootView.withText(a.getText(R.string.weather_no_network_title)))
    }

    @Test
    fun formatsAndIconNames() {
        val reported = ArrayList<Throwable?>()
        // Collects every throwable logged, so the icon lookup's error can be checked.
        LoggingSetup.addTree(object : LoggingSetup.Tree { override fun log(priority: Int, e: Throwable?, message: String?) { reported += e } })
        // Values are rounded to whole degrees, halves toward positive infinity: -2.5 gives -2 and
        // 22.6 gives 23.
        assertEquals(listOf("-2°", "23°"), listOf(-2.5f, 22.6f).map { WeatherManager.formatTemperature(it) })
        // A chance of 0.23 gives no text, 0.34 gives "30%" and 1 gives "100%".
        assertEquals(listOf(null, "30%", "100%"), listOf(0.23f, 0.34f, 1f).map { WeatherManager.formatPrecipitation(it) })
        // The day variant of a night condition is the clear day icon.
        assertEquals(R.drawable.ic_weather_clear, WeatherManager.getDayIconRes("partly-cloudy-night"))
        // An unknown condition gives -1 and logs exactly one SwitchCaseException.
        assertEquals(-1, WeatherManager.getIconRes("tornado"))
        assertTrue(reported.single() is SwitchCaseException)
    }
}
