/*
 * Tracks terms acceptance for the first-start dialog. acknowledge stores the flag at once. It then
 * runs the onboarding flag setup in the app's scope and only afterwards marks the live value true.
 * isReadyToComplete therefore stays false until that work finishes.
 */
package app.launcher

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherApp
import dralalio.launcher.dialog.DialogContainer
import dralalio.launcher.dialog.DialogModel
import kotlinx.coroutines.launch

/** First start: the terms are acknowledged, then the first-start work runs and the terms count as accepted. */
class FirstStartModel(private val app: LauncherApp) : DialogModel() {
    /**
     * Starts from the stored flag, so a later launch begins as already accepted.
     */
    private val accepted = MutableLiveData(isAccepted(app))
    val termsAccepted: LiveData<Boolean> get() = accepted

    fun acknowledge() {
        app.preferences.edit().putBoolean(TERMS_ACCEPTED, true).apply()
        app.launch {
            app.onboardingFlags.initFlags(app)
            accepted.value = true
        }
    }

    fun isReadyToComplete() = accepted.value == true

    override fun createViewHolder(container: DialogContainer) = FirstStartDialog(container, this)

    companion object {
        private const val TERMS_ACCEPTED = "dralalio.launcher.key.TERMS_ACCEPTED"

        fun isAccepted(app: LauncherApp) = app.preferences.getBoolean(TERMS_ACCEPTED, false)
    }
}
