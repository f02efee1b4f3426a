package app.launcher

import android.content.ContextWrapper
import android.content.SharedPreferences
import android.view.View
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
    override val content = PurchaseUiHelper(LauncherApplication.getOrCreateComponent(activity), this, activity)
    private val sheet = StatusSheet(this)

    override fun setTitleRes(height: Int) {}

    override fun showState(state: PurchaseState) = sheet.showState(state)

    override suspend fun awaitAction() = sheet.awaitAction()

    fun close() {
        content.detach()
        toolbar.lifecycleScope.launch { sheet.destroyAndWaitForAnimation() }
    }

    /** Header and progress follow the state; the primary button buys (or confirms a purchase), the secondary one closes. */
    private class StatusSheet(private val screen: PurchaseScreen) : PurchaseSheet(screen) {
        private var action: CancellableContinuation<Unit>? = null

        init {
            subtitleView.setOnClickListener {
                val pending = action
                action = null
                if (pending != null) pending.resume(Unit) else sheetState.selectFirstSku()
            }
            buttonView.setText(R.string.button_close)
            buttonView.setOnClickListener { screen.close() }
        }

        override fun onSheetReady() = sheetState.attach()

        override fun getElevatedView() = subtitleView

        fun showState(state: PurchaseState) {
            titleView.text = context.resources.getStringArray(R.array.purchase_states)[state.ordinal]
            val busy = state == PurchaseState.BUYING || state == PurchaseState.WAITING_FOR_CONNECTION ||
                state == PurchaseState.VERIFICATION_RUNNING
            getLazyTitle().visibility = if (busy) View.VISIBLE else View.GONE
            getLazyContent().visibility = if (busy) View.VISIBLE else View.GONE
            subtitleView.setText(if (state == PurchaseState.BUYING) R.string.purchase_continue else R.string.purchase_buy)
            subtitleView.visibility = if (state.name.startsWith("VIEW_") || state.name.startsWith("SHOW_") ||
                state == PurchaseState.BUYING) View.VISIBLE else View.GONE
        }

        suspend fun awaitAction() = suspendCancellableCoroutine<Unit> { action = it }
    }

    companion object {
        /** Opens the screen on the activity [view] is shown in. */
        fun open(view: View) = PurchaseScreen(
            generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<BaseActivity>().first()
        )
    }
}

/** A flag's stored value, or null when it is unset. */
fun SharedPreferences.getBoolean(key: String): Boolean? = if (contains(key)) getBoolean(key, false) else null
