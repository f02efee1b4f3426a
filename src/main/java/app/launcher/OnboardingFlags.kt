/*
 * Tracks which onboarding tips are done as bits in one Long stored in SharedPreferences, where a
 * set bit means the step is finished. The tip registry gets this object as the listener for each
 * step. It asks isTipNeeded, which maps the step to its bit through needsFlag, and
 * createPermissionTip builds the dialog for that step. setFlag is the only place that changes the
 * set: it skips changes that alter nothing, writes the whole Long back, and re-registers two
 * steps. initFlags seeds the bits from current settings, and the bundle dialog clears a group of
 * bits so those tips show again.
 */
package app.launcher

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.AppServices
import dralalio.launcher.core.LauncherApp
import dralalio.launcher.dialog.DialogContext
import dralalio.launcher.util.SwitchCaseException

class OnboardingFlags(
    private val core: AppServices,
    private val host: BillingManager,
) : ActivityResultListener {
    private val prefs = core.preferences
    private val dialogs = core.tipRegistry
    /**
     * When onboarding is disabled the stored value is ignored and the defaults are used, but a
     * later setFlag or saveFlags still writes to the same key.
     */
    private var flags = if (!LauncherSettings.isOnboardingDisabled()) {
        prefs.getLong(ONBOARDING_FLAGS, DEFAULT_ONBOARDING_FLAGS)
    } else {
        DEFAULT_ONBOARDING_FLAGS
    }

    init {
        registerListeners()
    }

    private fun registerListeners() {
        // All seven steps are registered while any CORE_STEPS_MASK bit is clear. With the default
        // 0x3B8, the masked value is 0xB8, not 0xF8, so a fresh set registers everything. Each
        // call repeats every registration.
        if (flags and CORE_STEPS_MASK != CORE_STEPS_MASK) {
            dialogs.register(OnboardingStep.LEFT_ALPHABET_ONBOARDING, this)
            dialogs.register(OnboardingStep.HIDE_APPS_ONBOARDING, this)
            dialogs.register(OnboardingStep.NOTIFICATION_ONBOARDING, this)
            dialogs.register(OnboardingStep.ONBOARDING_BUNDLE, this)
            dialogs.register(OnboardingStep.SEARCH_GESTURE_CHANGED, this)
            dialogs.register(OnboardingStep.FAMILIARIZE_ONBOARDING, this)
            dialogs.register(OnboardingStep.SETTINGS_ONBOARDING, this)
        }
    }

    private fun setFlag(flag: Long, value: Boolean) {
        val editor: SharedPreferences.Editor
        // Infix and binds tighter than == and !=, so this reads ((flag and flags) == flag) !=
        // !value. It returns when the bit already equals value, so a no-op change causes no write
        // and no registration.
        if (flag and flags == flag != value.not()) {
            return
        }
        // Setting ORs the bit in and clearing ANDs with its complement; all other bits are kept.
        flags = when {
            value -> flags or flag
            else -> flags and flag.inv()
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor = prefs.edit()
        editor.putLong(ONBOARDING_FLAGS, flags)
        editor.apply()

        // Only these two steps are re-registered on a change, whether the bit was set or cleared.
        when (flag) {
            NOTIFICATION_ONBOARDING -> dialogs.register(OnboardingStep.NOTIFICATION_ONBOARDING, this)
            HIDE_APPS_ONBOARDING -> dialogs.register(OnboardingStep.HIDE_APPS_ONBOARDING, this)
        }
    }

    /**
     * Writes the current set unchanged, the same way setFlag does after a change.
     */
    fun saveFlags() {
        val editor = prefs.edit()
        editor.putLong(ONBOARDING_FLAGS, flags)
        editor.apply()
    }

    /**
     * Each known step maps to its own bit; any other step throws SwitchCaseException.
     */
    override fun isTipNeeded(step: OnboardingStep): Boolean {
        return when (step) {
            OnboardingStep.LEFT_ALPHABET_ONBOARDING -> needsFlag(LEFT_ALPHABET_ONBOARDING)
            OnboardingStep.HIDE_APPS_ONBOARDING -> needsFlag(HIDE_APPS_ONBOARDING)
            OnboardingStep.NOTIFICATION_ONBOARDING -> needsFlag(NOTIFICATION_ONBOARDING)
            OnboardingStep.ONBOARDING_BUNDLE -> needsFlag(ONBOARDING_BUNDLE_FLAG)
            OnboardingStep.SEARCH_GESTURE_CHANGED -> needsFlag(SEARCH_GESTURE_FLAG)
            OnboardingStep.FAMILIARIZE_ONBOARDING -> needsFlag(FAMILIARIZE_ONBOARDING)
            OnboardingStep.SETTINGS_ONBOARDING -> needsFlag(SETTINGS_ONBOARDING)
            else -> throw SwitchCaseException(step)
        }
    }

    fun needsFlag(flag: Long): Boolean {
        // A tip is needed while its bit is clear, and, if the bit includes VALIDATION_FLAG, only
        // for premium users. Every step constant here has bit 0 clear, so for them the purchase
        // check is short-circuited. Example: flags 0x3C0 and flag 0x08 give 0x3C0 and 0x08 = 0,
        // which is not 0x08, so the tip is needed.
        return flags and flag != flag && (flag and VALIDATION_FLAG == 0L || host.purchases.isPremium())
    }

    fun initFlags(launcher: LauncherApp) {
        // The search tip stays pending only when HOME_SEARCH is true; false, including a missing
        // key, marks it done.
        setFlag(SEARCH_GESTURE_FLAG, !prefs.getBoolean(HOME_SEARCH, false))
        // The hide-apps tip is marked done when ioDispatcher.isEnabled() is true; otherwise it is
        // cleared so it shows.
        setFlag(HIDE_APPS_ONBOARDING, launcher.appServices.ioDispatcher.isEnabled())
        setFlag(LEFT_ALPHABET_ONBOARDING, false)
        markFlag(ONBOARDING_BUNDLE_FLAG)
        markFlag(NOTIFICATION_ONBOARDING)
        markFlag(SETTINGS_ONBOARDING)
        markFlag(FAMILIARIZE_ONBOARDING)
        // Registration runs after every bit is settled, so the mask check sees the final state.
        registerListeners()
    }

    fun markFlag(flag: Long) {
        setFlag(flag, true)
    }

    /**
     * Five dialogs set their own bit in the positive-button handler; the hide-apps and
     * notification dialogs only open their target and leave their bit unchanged.
     */
    override fun createPermissionTip(
        step: OnboardingStep,
        action: OnboardingDialog.DialogAction
    ): OnboardingDialog {
        return when (step) {
            OnboardingStep.HIDE_APPS_ONBOARDING -> {
                OnboardingDialog(
                    action,
                    R.string.hide_apps_optimize_app_list,
                    positiveButtonLabelId = R.string.button_sure,
                    icon = R.drawable.ic_clean_up_24dp,
                    onPositiveButtonClick = { _, _ ->
                        action.targets.hiddenApps.open()
                    },
                )
            }
            OnboardingStep.NOTIFICATION_ONBOARDING -> {
                OnboardingDialog(
                    action,
                    R.string.notification_onboarding_title,
                    positiveButtonLabelId = R.string.button_enable,
                    icon = R.drawable.ic_message_24dp,
                    onPositiveButtonClick = { _, _ ->
                        action.targets.notifications.openSettings()
                    },
                )
            }
            OnboardingStep.LEFT_ALPHABET_ONBOARDING -> {
                OnboardingDialog(
                    action,
                    R.string.left_alphabet_onboarding_message,
                    positiveButtonLabelId = R.string.button_okay,
                    icon = R.drawable.ic_arrow_back_24dp,
                    onPositiveButtonClick = { _, _ ->
                        core.dialogManager.show(
                            DialogContext { context, parent -> ChoiceDialog(parent, context) }
                        )
                        markFlag(LEFT_ALPHABET_ONBOARDING)
                    },
                )
            }
            OnboardingStep.ONBOARDING_BUNDLE -> {
                OnboardingDialog(
                    action,
                    R.string.onboarding_bundle,
                    positiveButtonLabelId = R.string.button_show_me_how,
                    icon = R.drawable.ic_light_bulb_24dp,
                    onPositiveButtonClick = { _, _ ->
                        markFlag(ONBOARDING_BUNDLE_FLAG)
                        core.settingsStore.markSeen("onboarding_open_bundle")
                        val target = when {
                            // 824 equals 0x338, the full BUNDLE_FLAGS_MASK, so tablets re-arm all
                            // five bundle steps. Elsewhere the saved value from saveSystem is
                            // used, or DEFAULT_BUNDLE_FLAGS if none is saved.
                            LauncherSettings.isTablet() -> TABLET_BUNDLE_FLAGS
                            else -> {
                                core.saveSystem.getLong(ONBOARDING_BUNDLE_FLAGS)
                                    ?: DEFAULT_BUNDLE_FLAGS
                            }
                        }

                        // Clear every bundle step that the target set asks for
                        var bit = 1L
                        while (bit <= BUNDLE_FLAGS_MASK) {
                            // bit takes the values 1, 2, 4 up to 0x200, and the loop stops at
                            // 0x400. Example: flags 0x3F8 with target 0x38 clears 0x08, 0x10 and
                            // 0x20, leaving 0x3C0, and setFlag re-registers hide-apps and
                            // notification along the way. Target bits outside the mask, such as
                            // 0x40, are skipped, so the bundle step stays done.
                            if (bit and BUNDLE_FLAGS_MASK == bit && target and bit == bit) {
                                setFlag(bit, false)
                            }
                            bit = bit shl 1
                        }
                        registerListeners()
                    },
                )
            }
            OnboardingStep.SEARCH_GESTURE_CHANGED -> {
                OnboardingDialog(
                    action,
                    R.string.pref_search_gesture_change_message,
                    positiveButtonLabelId = R.string.button_great,
                    icon = R.drawable.ic_arrow_upward_24dp,
                    onPositiveButtonClick = { _, _ ->
                        markFlag(SEARCH_GESTURE_FLAG)
                        registerListeners()
                    },
                )
            }
            OnboardingStep.FAMILIARIZE_ONBOARDING -> {
                OnboardingDialog(
                    action,
                    R.string.familiarize_onboarding_message,
                    positiveButtonLabelId = R.string.button_alright,
                    icon = R.drawable.ic_trending_up_24dp,
                    onPositiveButtonClick = { _, _ ->
                        markFlag(FAMILIARIZE_ONBOARDING)
                    },
                )
            }
            OnboardingStep.SETTINGS_ONBOARDING -> {
                OnboardingDialog(
                    action,
                    R.string.settings_onboarding_message,
                    positiveButtonLabelId = R.string.button_great,
                    icon = R.drawable.settings_gear,
                    onPositiveButtonClick = { _, _ ->
                        core.dialogManager.show(
                            DialogContext { context, parent -> ChoiceDialog(parent, context) }
                        )
                        markFlag(SETTINGS_ONBOARDING)
                    },
                )
            }
            else -> throw SwitchCaseException(step)
        }
    }

    companion object {
        private const val LEFT_ALPHABET_ONBOARDING = 0x20L
        /**
         * SharedPreferences key holding the whole bit set as one Long.
         */
        private const val ONBOARDING_FLAGS = "dralalio.launcher.key.ONBOARDING_FLAGS"
        private const val HOME_SEARCH = "dralalio.launcher.key.HOME_SEARCH"
        /**
         * A step bit that includes bit 0 is gated on host.purchases.isPremium() in needsFlag.
         */
        private const val VALIDATION_FLAG = 1L
        /**
         * The default holds 0x08, 0x10, 0x20, 0x80, 0x100 and 0x200, so only the bundle step
         * (0x40) starts pending.
         */
        private const val DEFAULT_ONBOARDING_FLAGS = 0x3B8L
        private const val SEARCH_GESTURE_FLAG = 0x80L
        const val NOTIFICATION_ONBOARDING = 0x10L

        // Listeners stay registered until all of these steps are done
        private const val CORE_STEPS_MASK = 0xF8L
        private const val ONBOARDING_BUNDLE_FLAG = 0x40L
        const val HIDE_APPS_ONBOARDING = 0x08L
        /**
         * Selects the hide-apps (0x08), notification (0x10) and left-alphabet (0x20) bits.
         */
        private const val DEFAULT_BUNDLE_FLAGS = 0x38L
        private const val TABLET_BUNDLE_FLAGS = 824L
        /**
         * Covers 0x08, 0x10, 0x20, 0x100 and 0x200; the bundle (0x40) and search (0x80) bits lie
         * outside it.
         */
        private const val BUNDLE_FLAGS_MASK = 0x338L
        private const val SETTINGS_ONBOARDING = 0x200L
        private const val FAMILIARIZE_ONBOARDING = 0x100L
        /**
         * Key read from saveSystem; a missing value falls back to DEFAULT_BUNDLE_FLAGS.
         */
        private const val ONBOARDING_BUNDLE_FLAGS = "onboarding_bundle_flags"
    }
}
