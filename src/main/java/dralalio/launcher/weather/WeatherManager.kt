/*
 * Stores the weather location and the unit choice in shared preferences, and runs the flows that
 * fill the location either from the device position or from a chosen geocoded address. A location
 * arrives through saveAddress, or through the permission, settings-check, fix and reverse-geocode
 * chain from requestLocationPermission or requestCurrentLocation. Every path ends in
 * writeLocationPrefs. Readers such as storedLocation, locationName and needsLocationSetup read
 * those same keys back. The companion turns Celsius values and icon keys into display strings and
 * drawables.
 */
package dralalio.launcher.weather

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.location.Address
import android.location.Geocoder
import android.location.Location
import androidx.core.content.edit
import androidx.core.location.LocationManagerCompat
import dralalio.launcher.R
import dralalio.launcher.core.App
import dralalio.launcher.dialog.DialogRequest
import dralalio.launcher.util.GeocoderUtils
import dralalio.launcher.util.LocationUtils
import dralalio.launcher.util.SwitchCaseException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import common.AppLogger
import app.launcher.IoDispatcher
import app.launcher.PermissionResult
import common.ThemeUtils
import common.getAddressLocality
import common.reportException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.roundToInt

class WeatherManager(private val app: App) : IoDispatcher.TimeListener {

    private val context: Context get() = app.context

    /**
     * Registers as a listener so that onActivityResult below receives activity results from the
     * dispatcher.
     */
    init {
        app.ioDispatcher.addListener(this)
    }
    private val preferences: SharedPreferences get() = app.preferences

    val storedLocation: WeatherLocation?
        get() {
            // A value of -1f in either coordinate means no location; clearLocation writes exactly
            // that pair.
            val latitude = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1f)
            val longitude = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1f)
            return if (latitude != -1f && longitude != -1f) {
                WeatherLocation(latitude, longitude)
            } else null
        }

    /**
     * Only used as the default for usesMetricUnits when the user has never set the unit
     * preference.
     */
    private val isMetricLocale: Boolean
        get() {
            val countryCode = Locale.getDefault().country
            val nonMetricCountries = listOf("US", "LR", "MM") // United States, Liberia and Myanmar do not use metric
            return !nonMetricCountries.contains(countryCode)
        }

    private fun hasStoredLocation(): Boolean {
        return storedLocation?.let { true } ?: false
    }

    fun saveAddress(address: Address) {
        val locality = getAddressLocality(address)
        storeLocation(address.latitude, address.longitude, locality)
    }

    /**
     * Coordinates are narrowed to Float because the preference store keeps them as floats.
     */
    private fun storeLocation(latitude: Double, longitude: Double, locality: String?) {
        writeLocationPrefs(latitude.toFloat(), longitude.toFloat(), locality)
    }

    val locationName: String
        get() {
            val context = app.context
            // With no saved name, the "none" summary string is returned, whether or not
            // coordinates are stored.
            val locationName = preferences.getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)
                    ?: return context.getString(R.string.pref_weather_location_summary_none)

            val isDynamicLocation = preferences.getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)
            // Dynamic locations are shown as the "automatic" label joined to the locality through
            // the concatenation format, while manual ones show the bare name.
            return if (isDynamicLocation) {
                app.context.getString(R.string.concatenation_dot,
                    context.getText(R.string.weather_location_automatic), locationName)
            } else locationName
        }

    private val isWeatherEnabled: Boolean
        get() {
            val isEnabled = preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)

            // Weather counts as enabled only when the preference is on and system location is
            // switched on too.
            return isEnabled && LocationManagerCompat.isLocationEnabled(app.locationManager)
        }

    /**
     * True when weather is usable but no coordinates have been saved yet, or they were cleared.
     */
    val needsLocationSetup get() = isWeatherEnabled && !hasStoredLocation()

    val isDynamicLocation: Boolean
        get() {
            return preferences.getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)
        }

    fun setDynamicLocation(isDynamic: Boolean) {
        preferences.edit {
            putBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", isDynamic)
        }
    }

    val usesMetricUnits: Boolean
        get() {
            // Falls back to the locale rule, so a fresh install in the US shows Fahrenheit until
            // the user picks otherwise.
            return preferences.getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", isMetricLocale)
        }

    fun setMetricUnits(isMetric: Boolean) {
        preferences.edit {
            putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", isMetric)
        }
    }

    fun showUnitsPreference() {
        app.dialogs.show(DialogRequest(app, UnitsPreferenceAction(this, usesMetricUnits)))
    }

    fun observeUiActivity() {
        // The resumed activity, or else the next one to resume, opens the location chooser once; a
        // cleared reference is skipped.
        app.activityTracker.observe { activityRef ->
            val activity = activityRef.get() ?: return@observe
            showLocationChooser(activity)
        }
    }

    fun showLocationOptions() {
        app.dialogs.showDialog(action = LocationOptionsAction(this))
    }

    fun showLocationSearchDialog(activity: Activity) {
        app.dialogs.showDialog(action = LocationSearchAction(this, activity))
    }

    fun buildConditionList(): List<WeatherCondition.Item> {
        // The setting is read once, so all ten sample items use the same unit. For example, 28 °C
        // becomes 82.4 °F and displays as "82°" in imperial mode.
        val usesMetricUnits = usesMetricUnits
        return listOf(
            28f to "clear-day",
            16f to "rain",
            12f to "wind",
            22f to "clear-night",
            26f to "partly-cloudy-day",
            -2f to "snow",
            10f to "partly-cloudy-night",
            18f to "cloudy",
            0f to "sleet",
            3f to "fog"
        ).map { (celsiusTemperature, icon) ->
            val displayTemperature = if (usesMetricUnits) celsiusTemperature else WeatherFormatter.toFahrenheit(celsiusTemperature)
            WeatherCondition.Item(text = WeatherFormatter.formatTemperature(displayTemperature), iconRes = WeatherFormatter.getIconRes(icon))
        }
    }

    /**
     * The checks run in a fixed order. With no network only the no-network dialog shows. A
     * finishing activity gets nothing. Without a Geocoder the settings dialog is skipped and the
     * permission request starts at once. Otherwise the settings dialog opens, told whether a
     * location is already stored.
     */
    private fun showLocationChooser(activity: Activity) {
        val isOnline = app.connectivityMonitor().isConnected()
        if (!isOnline) {
            app.dialogs.showDialog(action = NoNetworkAction)
            return
        }
        if (activity.isFinishing) return

        if (!Geocoder.isPresent()) {
            requestLocationPermission(activity)
            return
        }
        app.dialogs.show(DialogRequest(app, LocationSettingsAction(this, hasStoredLocation(), activity)))
    }

    /**
     * First checks that device location settings can satisfy the request, then awaits one fix.
     * showResolution decides whether a resolvable settings failure may open the system dialog,
     * whose result returns through onActivityResult.
     */
    fun requestCurrentLocation(activity: Activity, showResolution: Boolean = true) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
        val locationRequest = LocationUtils.createLocationRequest()

        // Check whether location settings are satisfied
        val settingsClient = LocationServices.getSettingsClient(activity)
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        val task = settingsClient.checkLocationSettings(builder.build())
        task.addOnSuccessListener {
            // Settings satisfied, get the location
            app.launch {
                // Runs in a coroutine on app; a null fix only shows the unavailable message and
                // leaves preferences as they are.
                val location = LocationUtils.awaitLocation(fusedLocationClient, locationRequest)
                if (location == null) {
                    AppLogger.showLocationUnavailable(context)
                    return@launch
                }
                applyCurrentLocation(location)
            }
        }
        // The listener is tied to the activity, so Play services drops it when the activity stops.
        // Any failure wipes the stored location before deciding whether a resolution dialog can be
        // offered.
        task.addOnFailureListener(activity) { exception ->
            // Clear stored values since location could not be fetched
            clearLocation()

            if (exception !is ResolvableApiException) {
                AppLogger.showLocationUnavailable(context)
                return@addOnFailureListener
            }
            if (showResolution) {
                try {
                    // Show dialog to resolve location settings
                    exception.startResolutionForResult(activity, 5403)
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        }
    }

    /** The location-settings resolution (5403) came back: on success the location is requested again. */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Any other request code is left unhandled and reported as false; 5403 is consumed even
        // when the user cancelled.
        if (requestCode != 5403) return false
        // The retry passes showResolution = false so a second failure cannot reopen the same
        // dialog in a loop.
        if (resultCode == Activity.RESULT_OK) requestCurrentLocation(activity, showResolution = false)
        return true
    }

    suspend fun applyCurrentLocation(location: Location) {
        applyLocation(location.latitude, location.longitude)
    }

    /**
     * Geocoding blocks, so it runs on the IO dispatcher. The coordinates are stored even when no
     * address or locality is found, in which case the name is null.
     */
    private suspend fun applyLocation(latitude: Double, longitude: Double) {
        val locality = withContext(Dispatchers.IO) {
            val address = reverseGeocode(latitude, longitude)
            address?.let { getAddressLocality(it) }
        }
        storeLocation(latitude, longitude, locality)
    }

    fun clearLocation() {
        writeLocationPrefs(-1f, -1f, null)
    }

    fun requestLocationPermission(activity: Activity) {
        // Held weakly because the permission request can outlive the activity; if it has been
        // collected by then, no location is requested.
        val activityRef = WeakReference(activity)
        app.launch {
            val result = app.permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            // The dynamic flag follows the outcome: true only when fine location is granted.
            setDynamicLocation(result == PermissionResult.GRANTED)
            when (result) {
                PermissionResult.GRANTED -> {
                    val activity = activityRef.get() ?: return@launch
                    requestCurrentLocation(activity)
                }
                // Only a permanent denial shows the rationale; any other non-granted result does
                // nothing more.
                PermissionResult.DENIED_FOREVER -> {
                    app.permissionHelper.showRationale(app, Manifest.permission.ACCESS_FINE_LOCATION, R.string.dialog_permission_required_location_weather)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Asks for at most one address. A missing Geocoder, an empty or null result, or any exception
     * all yield null.
     */
    private fun reverseGeocode(latitude: Double, longitude: Double): Address? {
        GeocoderUtils.prepare()

        if (!Geocoder.isPresent()) {
            return null
        }

        val geoCoder = Geocoder(context, Locale.getDefault())
        return try {
            val addresses = geoCoder.getFromLocation(latitude, longitude, 1)
            addresses?.firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns up to three matches, keeping only those with both coordinates and a non-empty
     * locality, so the list may be empty. A thrown exception gives null.
     */
    fun forwardGeocode(query: String): List<Address>? {
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            geocoder.getFromLocationName(query, 3)?.filter { it.hasLatitude() && it.hasLongitude() && !getAddressLocality(it).isNullOrEmpty() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The three keys are written in one editor, so name and coordinates change together; a null
     * locality removes the stored name.
     */
    private fun writeLocationPrefs(latitude: Float, longitude: Float, locality: String?) {
        app.preferences.edit {
            putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", locality)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", latitude)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", longitude)
        }
    }

    companion object WeatherFormatter {

        fun getThemeStyle(context: Context): Int {
            val isDarkTheme = ThemeUtils.isDarkTheme(context)

            return if (isDarkTheme) R.style.weatherLight
            else R.style.weatherDark
        }

        fun toFahrenheit(celsiusTemperature: Float): Float {
            return celsiusTemperature * 1.8f + 32f
        }

        fun formatTemperature(temperature: Float): String {
            val roundedTemperature = temperature.roundToInt()
            return "$roundedTemperature°"
        }

        fun formatPrecipitation(precipitation: Float): String? {
            // Scales the fraction to a whole percent in steps of ten. For example, 0.37 becomes
            // 3.7, rounds to 4, and gives "40%". A value of 0.2 gives 20, which is below 25, so
            // null is returned and only 30% or more is ever shown.
            val scaledPrecipitation = (precipitation * 10).roundToInt() * 10
            if (scaledPrecipitation < 25) {
                return null
            }
            return "$scaledPrecipitation%"
        }

        fun getDayIconRes(icon: String): Int {
            // Only partly-cloudy-night is swapped, for the clear-day icon; every other key,
            // clear-night included, passes through unchanged.
            if (icon == "partly-cloudy-night") {
                return getIconRes("clear-day")
            }
            return getIconRes(icon)
        }

        fun getIconRes(icon: String): Int {
            return when (icon) {
                "clear-day" -> R.drawable.ic_weather_clear
                "clear-night" -> R.drawable.ic_weather_clear_night
                "rain" -> R.drawable.ic_rain
                "snow" -> R.drawable.ic_weather_snow
                "sleet" -> R.drawable.ic_weather_sleet
                "wind" -> R.drawable.ic_weather_windy
                "fog" -> R.drawable.ic_weather_fog
                "cloudy" -> R.drawable.ic_weather_cloudy
                "partly-cloudy-day" -> R.drawable.ic_weather_partly_cloudy
                "partly-cloudy-night" -> R.drawable.ic_weather_partly_cloudy_night
                else -> {
                    // An unknown key is reported rather than thrown, and -1 is returned in place
                    // of a drawable id.
                    reportException(SwitchCaseException(icon))
                    -1
                }
            }
        }
    }
}
