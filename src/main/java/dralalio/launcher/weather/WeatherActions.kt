/*
 * Weather settings dialogs, each a DialogRequest.Action that builds its sheet when the request is
 * shown. The units choice writes through WeatherManager and shows sample conditions below the
 * options. The location actions offer to change the location, ask for permission, search, or clear
 * it. The search sheet geocodes off the main thread, lists the matches, and stores the tapped
 * address as a fixed location.
 */
package dralalio.launcher.weather

import android.app.Activity
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.launcher.ChoiceDialog
import common.getAddressLocality
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.dialog.DialogBuilder
import dralalio.launcher.dialog.DialogContainer
import dralalio.launcher.dialog.DialogRequest
import dralalio.launcher.dialog.DimmedBottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Metric or imperial; the choice is stored and wins over the locale. The sample conditions show in the chosen unit. */
class UnitsPreferenceAction(private val manager: WeatherManager, private val usesMetric: Boolean) : DialogRequest.Action {
    /**
     * The choice list comes from DialogBuilder. The sample row is added to that dialog's sheet
     * after it is built.
     */
    override fun createDialog(container: DialogContainer, request: DialogRequest): ChoiceDialog {
        // Each sample condition: its icon above its temperature.
        val samples = LinearLayout(container.context)
        // One centered TextView per condition, with its icon drawn above its text.
        for (condition in manager.buildConditionList()) samples.addView(TextView(samples.context).apply {
            text = condition.text
            gravity = Gravity.CENTER
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, condition.iconRes, 0, 0)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return DialogBuilder<Boolean>(LauncherApplication.getOrCreateComponent(request.context)) {
            setTitle(R.string.pref_metric_units)
            addOption(true, R.string.weather_units_metric)
            addOption(false, R.string.weather_units_imperial)
            // Preselects the current unit.
            value = usesMetric
            // The selection is a collection, and metric is on only if it contains true.
            addSelectionListener { selection -> manager.setMetricUnits(true in selection) }
        }.createViewHolder(container).also { it.getBottomSheetGroup().addView(samples) }
    }
}

/** The settings row: the stored location, to change or clear. */
class LocationOptionsAction(private val manager: WeatherManager) : DialogRequest.Action {
    /**
     * A confirm sheet that shows the stored location's name and offers two actions.
     */
    override fun createDialog(container: DialogContainer, request: DialogRequest) =
        ConfirmDialog(container, ActionDialog(container.context, true) {
            setSummaryRes(R.string.pref_weather_location)
            setMessage(manager.locationName)
            // Change hands over to the manager's observeUiActivity, and the sheet does not open a
            // search itself.
            setMessageResWithButtons(R.string.weather_location_change) { _, _ -> manager.observeUiActivity() }
            // Clearing goes through the manager.
            setPositiveButtonRes(R.string.weather_location_clear) { _, _ -> manager.clearLocation() }
        })
}

/** Automatic location or a search; a stored location may also be removed. */
class LocationSettingsAction(
    private val manager: WeatherManager,
    private val hasStoredLocation: Boolean,
    private val activity: Activity,
) : DialogRequest.Action {
    /**
     * The automatic option asks for the location permission from the given activity.
     */
    override fun createDialog(container: DialogContainer, request: DialogRequest) =
        ConfirmDialog(container, ActionDialog(container.context, true) {
            setSummaryRes(R.string.pref_weather_location)
            setMessageResWithButtons(R.string.weather_location_automatic) { _, _ -> manager.requestLocationPermission(activity) }
            setPositiveButtonRes(R.string.weather_location_search) { _, _ -> manager.showLocationSearchDialog(activity) }
            // Clear is offered only when a location is already stored.
            if (hasStoredLocation) setNeutralButton(R.string.weather_location_clear) { _, _ -> manager.clearLocation() }
        })
}

/**
 * A plain notice with a single okay button.
 */
object NoNetworkAction : DialogRequest.Action {
    override fun createDialog(container: DialogContainer, request: DialogRequest) =
        ConfirmDialog(container, ActionDialog(container.context, true) {
            setSummaryRes(R.string.weather_no_network_title)
            setMessageRes(R.string.weather_no_network_message)
            setMessageResWithButtons(R.string.button_okay)
        })
}

/** Searches a place by name; the chosen address becomes the (fixed) weather location. */
class LocationSearchAction(private val manager: WeatherManager, private val activity: Activity) : DialogRequest.Action {
    /**
     * A new search sheet is built for each request.
     */
    override fun createDialog(container: DialogContainer, request: DialogRequest) = SearchDialog(container, request)

    inner class SearchDialog(container: DialogContainer, request: DialogRequest) :
        DimmedBottomSheetDialog<DialogRequest>(container, request, R.layout.dialog_location_search) {
        // The container where the matches are listed.
        private val results: LinearLayout = getBottomSheetGroup().findViewById(R.id.location_results)

        init {
            // Only the keyboard's search action starts a search.
            getBottomSheetGroup().findViewById<EditText>(R.id.location_query).setOnEditorActionListener { view, actionId, _: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) search(view.text.toString())
                // Returns true only for the search action, which consumes it. Other actions keep
                // their default handling.
                actionId == EditorInfo.IME_ACTION_SEARCH
            }
        }

        // Starts a coroutine for each query, so each submitted search runs on its own.
        fun search(query: String) = launch {
            // Geocoding runs on the IO dispatcher. A null result is treated as empty.
            val found = withContext(Dispatchers.IO) { manager.forwardGeocode(query) }.orEmpty()
            // Earlier results are cleared before the new ones are shown.
            results.removeAllViews()
            // An empty result shows a single not-found line.
            if (found.isEmpty()) results.addView(TextView(activity).apply { setText(R.string.weather_location_not_found) })
            for (address in found) results.addView(TextView(activity).apply {
                text = getAddressLocality(address)
                // Padding is 24 px above and below each row, not dp.
                setPadding(0, 24, 0, 24)
                setOnClickListener {
                    // The address is saved first, then dynamic location is switched off so the
                    // saved place is used, then the sheet closes.
                    manager.saveAddress(address)
                    manager.setDynamicLocation(false)
                    dismiss()
                }
            })
        }
    }
}
