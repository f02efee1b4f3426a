/*
 * Reads launcher switches from JVM system properties named "launcher.<name>", each true only when
 * the property equals "true" ignoring case. One extra check reads the system screen configuration
 * instead.
 */
package app.launcher

import android.content.res.Resources

/** Developer and demo switches, read from system properties ("launcher.<name>"); false unless set. */
object LauncherSettings {
    private fun flag(name: String) = java.lang.Boolean.getBoolean("launcher.$name")

    fun isDemoMode() = flag("demo_mode")

    fun isOnboardingDisabled() = flag("onboarding_disabled")

    /**
     * A smallest width of 600 dp or more counts as a tablet; 599 does not.
     */
    fun isTablet() = Resources.getSystem().configuration.smallestScreenWidthDp >= 600

    fun showMonthlySub() = flag("show_monthly_sub")

    fun onlyShowSubPlan() = flag("only_show_sub_plan")

    fun proLockedBackground() = flag("pro_locked_background")

    fun hasResubscribe() = flag("has_resubscribe")

    fun isRemovalTrackingEnabled() = flag("removal_tracking")
}
