/*
 * Groups standalone extension helpers: intent flag and settings-argument builders, calendar date
 * math, error-logging shortcuts, widget and shortcut-list queries, billing log text, a StrictMode
 * VM policy and address display text. They share no state; the widget check and the StrictMode
 * policy consult FeatureFlags before using a platform feature.
 */
package app.launcher

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.location.Address
import android.os.Bundle
import android.os.StrictMode
import dralalio.launcher.util.FeatureFlags
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.util.Calendar

/**
 * CLEAR_TASK and NEW_TASK are always added; TASK_ON_HOME is added only when isTaskRoot is true,
 * which is the default.
 */
fun Intent.addNewTaskFlags(isTaskRoot: Boolean = true): Intent {
    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
            or Intent.FLAG_ACTIVITY_NEW_TASK)
    if (isTaskRoot) {
        addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME)
    }
    return this
}

fun Intent.putSettingsFragmentArgs(fragment: String): Intent {
    val args = Bundle()
    // The fragment name goes both into a plain extra and into a Bundle under the args extra, so it
    // can be read from either place.
    args.putString(":settings:fragment_args_key", fragment)
    putExtra(":settings:fragment_args_key", fragment)
    putExtra(":settings:show_fragment_args", args)
    return this
}

/**
 * Leaves the date as is and sets the time to midnight in the calendar's own time zone.
 */
fun Calendar.clearTimeOfDay() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

fun Throwable.logError(context: Context, message: String? = null) {
    ErrorReporter.report(context, this, message)
}

fun Throwable.logError(message: String? = null) {
    ErrorReporter.log(this, message)
}

// Feature bit 2 marks a widget as hidden from the picker
val AppWidgetProviderInfo.isHiddenFromPicker: Boolean
    get() {
        // With the flag off, widgetFeatures is never read and no widget counts as hidden.
        return if (FeatureFlags.hasWidgetFeatures) {
            (widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER) ==
                AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER
        } else {
            false
        }
    }

fun List<ShortcutEntry>.getWidgetProviderNames(): ArrayList<String> {
    val result = ArrayList<String>()
    // Only AppItem entries with a provider component contribute, in list order; an empty list
    // gives an empty result.
    for (entry in this) {
        val providerInfo = (entry as? AppItem)?.providerInfo
        val providerName = providerInfo?.componentName?.flattenToShortString()
        if (providerName != null) result.add(providerName)
    }
    return result
}

// Julian day number of the calendar's Gregorian date
fun Calendar.toJulianDay(): Int {
    val year = get(Calendar.YEAR)
    val month = get(Calendar.MONTH) + 1
    val day = get(Calendar.DAY_OF_MONTH)
    // a is -1 for January and February and 0 otherwise, because integer division truncates toward
    // zero: (1 - 14) / 12 = -1 but (3 - 14) / 12 = 0. Example: 2000-01-01 gives 2483334 + 336 - 51
    // + 1 - 32075 = 2451545.
    val a = (month - 14) / 12
    return (year + 4800 + a) * 1461 / 4 + (month - 2 - a * 12) * 367 / 12 -
            (year + 4900 + a) / 100 * 3 / 4 + day - 32075
}

fun Purchase.describe(): String {
    // Tokens longer than 10 characters show their first 9 characters followed by an ellipsis.
    return "Purchase(" +
            "purchaseToken='${purchaseToken.abbreviate(10)}', " +
            "sku='${skus}', " +
            "purchaseTime=${purchaseTime}, " +
            "orderId='${orderId}', " +
            "isAcknowledged='${isAcknowledged}', " +
            "isAutoRenewing='${isAutoRenewing}', " +
            "purchaseState='${purchaseState}'"
}

fun BillingResult.describe(): String {
    return "Billing code ${responseCode}: " +
            (debugMessage ?: "no message provided")
}

fun StrictMode.VmPolicy.Builder.applyVmPolicy(): StrictMode.VmPolicy.Builder {
    detectLeakedSqlLiteObjects()
    detectActivityLeaks()
    detectLeakedClosableObjects()
    detectLeakedRegistrationObjects()
    detectFileUriExposure()
    if (FeatureFlags.hasCleartextNetworkDetection) {
        detectCleartextNetwork()
    }
    if (FeatureFlags.hasContentUriPermissionDetection) {
        detectContentUriWithoutPermission()
    }
    if (FeatureFlags.hasCredentialProtectedDetection) {
        detectCredentialProtectedWhileLocked()
    }
    return this
}

val Address.displayLocality: String?
    get() = locality
            ?: subLocality
            ?: featureName
            ?: thoroughfare
            ?: subAdminArea
            ?: adminArea
            ?: firstAddressLine

val Address.firstAddressLine: String?
    get() = getAddressLine(0)

/** At most [maxLength] characters; a cut string ends in an ellipsis. */
fun String.abbreviate(maxLength: Int): String = if (length <= maxLength) this else take(maxLength - 1) + "…"
