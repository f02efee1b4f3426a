/*
 * Hosts the purchase flow. PurchaseScreen builds a PurchaseUiHelper as its content and forwards
 * showState and awaitAction to a StatusSheet. StatusSheet maps each PurchaseState to the title,
 * the progress views and which buttons show. awaitAction suspends until the primary button is
 * tapped, and that tap resumes the wait instead of choosing a plan. The companion's open finds the
 * hosting BaseActivity by walking context wrappers, and a SharedPreferences extension returns null
 * for unset flags instead of a default.
 */
package app.launcher

import android.content.ContextWrapper
import android.content.SharedPreferences
import android.view.View
import android.widget.CompoundButton
import androidx.lifecycle.lifecycleScope
import app.launcher.PurchaseUiHelper.PurchaseState
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.ClickListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** The purchase screen: a status sheet over [activity], driven by its [PurchaseUiHelper]. */
class PurchaseScreen(activity: BaseActivity) : ScreenHost, PurchaseUiHelper.PurchaseView {
    override val toolbar: ClickListener = activity
    /**
     * Built with the application component, this screen as its view and the activity.
     */
    override val content = PurchaseUiHelper(LauncherApplication.getOrCreateComponent(activity), this, activity)
    private val sheet = StatusSheet(this)

    /**
     * Intentionally empty; the sheet sets its own title from the state.
     */
    override fun setTitleRes(height: Int) {}

    override fun showState(state: PurchaseState) = sheet.showState(state)

    override suspend fun awaitAction() = sheet.awaitAction()

    fun close() {
        // The helper is detached first, then the sheet's destroy animation is awaited in a
        // coroutine on the activity's lifecycle scope.
        content.detach()
        toolbar.lifecycleScope.launch { sheet.destroyAndWaitForAnimation() }
    }

    /**
     * Header and progress follow the state; the primary button buys the first plan (the yearly one when it is the only
     * plan shown, or confirms a purchase), the plan buttons the other plans the state shows, the switch shows all
     * plans; the secondary button closes.
     */
    private class StatusSheet(private val screen: PurchaseScreen) : PurchaseSheet(screen) {
        /**
         * The continuation of a waiting awaitAction, or null when nothing waits.
         */
        private var action: CancellableContinuation<Unit>? = null
        private var yearlyOnly = false
        private val secondPlan: View = sheetView.findViewById(R.id.button_second_plan)
        private val thirdPlan: View = sheetView.findViewById(R.id.button_third_plan)
        private val allPlans: CompoundButton = sheetView.findViewById(R.id.button_all_plans)

        init {
            subtitleView.setOnClickListener {
                // Cleared before resuming, so a second tap cannot resume the same continuation
                // twice (which would throw). With nothing waiting, the tap selects the second SKU
                // when only the yearly plan is shown and the first SKU otherwise.
                val pending = action
                action = null
                if (pending != null) pending.resume(Unit)
                else if (yearlyOnly) sheetState.selectSecondSku() else sheetState.selectFirstSku()
            }
            buttonView.setText(R.string.button_close)
            buttonView.setOnClickListener { screen.close() }
            secondPlan.setOnClickListener { sheetState.selectSecondSku() }
            thirdPlan.setOnClickListener { sheetState.selectThirdSku() }
            allPlans.setOnClickListener { sheetState.toggleShowAllPlans() }
        }

        override fun onSheetReady() = sheetState.attach()

        override fun getElevatedView() = subtitleView

        fun showState(state: PurchaseState) {
            // The state's ordinal indexes the string array, so the array needs one entry per state
            // in enum order.
            titleView.text = context.resources.getStringArray(R.array.purchase_states)[state.ordinal]
            yearlyOnly = state == PurchaseState.VIEW_SUB_ONLY_YEARLY
            // BUYING, WAITING_FOR_CONNECTION and VERIFICATION_RUNNING show the lazy title and
            // content; every other state hides them.
            val busy = state == PurchaseState.BUYING || state == PurchaseState.WAITING_FOR_CONNECTION ||
                state == PurchaseState.VERIFICATION_RUNNING
            getLazyTitle().visibility = if (busy) View.VISIBLE else View.GONE
            getLazyContent().visibility = if (busy) View.VISIBLE else View.GONE
            subtitleView.setText(if (state == PurchaseState.BUYING) R.string.purchase_continue else R.string.purchase_buy)
            // Plan states are found by name prefix: VIEW_ALL_PLANS counts, BUYING does not.
            val plans = state.name.startsWith("VIEW_") || state.name.startsWith("SHOW_")
            subtitleView.visibility = if (plans || state == PurchaseState.BUYING) View.VISIBLE else View.GONE
            val all = state == PurchaseState.VIEW_ALL_PLANS
            // VIEW_ALL_PLANS shows both extra plan buttons, VIEW_SUB_MONTHLY_OR_YEARLY only the
            // second, VIEW_BUY_SUB_AND_IAP only the third.
            secondPlan.visibility = if (all || state == PurchaseState.VIEW_SUB_MONTHLY_OR_YEARLY) View.VISIBLE else View.GONE
            thirdPlan.visibility = if (all || state == PurchaseState.VIEW_BUY_SUB_AND_IAP) View.VISIBLE else View.GONE
            allPlans.visibility = if (plans) View.VISIBLE else View.GONE
            allPlans.isChecked = all
        }

        /**
         * A new call overwrites any continuation already stored.
         */
        suspend fun awaitAction() = suspendCancellableCoroutine<Unit> { action = it }
    }

    /**
     * open follows base contexts from the view's context until it finds a BaseActivity; first()
     * throws NoSuchElementException when none is found.
     */
    companion object {
        /** Opens the screen on the activity [view] is shown in. */
        fun open(view: View) = PurchaseScreen(
            generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<BaseActivity>().first()
        )
    }
}

/** A flag's stored value, or null when it is unset. */
fun SharedPreferences.getBoolean(key: String): Boolean? = if (contains(key)) getBoolean(key, false) else null
