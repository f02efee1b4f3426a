/*
 * Defines the onboarding steps, the listener contract that decides whether a step needs a tip and
 * builds it, and the dialog model for a tip. TipRegistry must be attached to a Launcher before
 * register, requestTip or isShown runs. register skips a step whose earlier tip is still queued or
 * whose listener says no tip is needed. Otherwise it asks the listener for a tip with a fresh
 * DialogAction, stores it under the step and hands it to the dialog manager. A DialogAction's
 * targets open the hidden-apps dialog or the system notification-listener settings.
 */
package app.launcher

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import dralalio.launcher.core.Launcher
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.dialog.DialogContainer
import dralalio.launcher.dialog.DialogModel

enum class OnboardingStep {
    LEFT_ALPHABET_ONBOARDING, HIDE_APPS_ONBOARDING, NOTIFICATION_ONBOARDING, ONBOARDING_BUNDLE,
    SEARCH_GESTURE_CHANGED, FAMILIARIZE_ONBOARDING, SETTINGS_ONBOARDING, GRANT_CALENDAR_PERMISSION
}

/** Offers tips for onboarding steps and hears activity results. */
interface ActivityResultListener {
    /**
     * Returns false by default, meaning the result was not handled.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun isTipNeeded(step: OnboardingStep): Boolean

    fun createPermissionTip(step: OnboardingStep, action: OnboardingDialog.DialogAction): OnboardingDialog
}

interface PermissionListener {
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean
}

/** A tip: title, button label and icon; the button runs [onPositiveButtonClick]. */
class OnboardingDialog(
    val action: DialogAction,
    private val titleId: Int,
    private val positiveButtonLabelId: Int,
    private val icon: Int,
    private val onPositiveButtonClick: (ConfirmDialog, View) -> Unit
) : DialogModel() {
    /**
     * Wraps an ActionDialog configured with the summary, icon and one button whose label and click
     * come from this model.
     */
    override fun createViewHolder(container: DialogContainer) = ConfirmDialog(container, ActionDialog(container.context, true) {
        setSummaryRes(titleId)
        setIconRes(this@OnboardingDialog.icon)
        setMessageResWithButtons(positiveButtonLabelId, action = onPositiveButtonClick)
    })

    /** What a tip's button can open. */
    class DialogAction(launcher: Launcher) {
        val targets = Targets(launcher)
    }

    class Targets(private val launcher: Launcher) {
        val hiddenApps = HiddenApps()
        val notifications = Notifications()

        inner class HiddenApps {
            // Delegates to HiddenAppsItem with the stored launcher.
            fun open() = HiddenAppsItem.showHideAppsDialog(launcher)
        }

        inner class Notifications {
            /**
             * FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
             * activity.
             */
            fun openSettings() = launcher.context.startActivity(
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/** The tips registry: asks each registered listener whether its tip is needed and queues the tip it makes. */
class TipRegistry(scope: kotlinx.coroutines.CoroutineScope) {
    /**
     * Set by attach; any register, requestTip or isShown call before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var launcher: Launcher
    /**
     * One tip per step; a newly created tip replaces the stored one.
     */
    private val tips = HashMap<OnboardingStep, DialogModel>()

    fun attach(launcher: Launcher) {
        this.launcher = launcher
    }

    fun register(step: OnboardingStep, listener: ActivityResultListener) {
        // No stored tip makes the let yield null, and null == true is false, so the listener
        // decides; a stored tip still queued ends the call at once.
        if (tips[step]?.let(launcher.dialogManager::isQueued) == true || !listener.isTipNeeded(step)) return
        val tip = listener.createPermissionTip(step, OnboardingDialog.DialogAction(launcher))
        tips[step] = tip
        launcher.dialogManager.show(tip)
    }

    /**
     * Same path as register.
     */
    fun requestTip(step: OnboardingStep, listener: ActivityResultListener) = register(step, listener)

    /** Tips show once the first-start terms are accepted. */
    fun isShown() = FirstStartModel.isAccepted(launcher)
}
