/*
 * Connects the purchase screen to the billing manager: it loads sku details, runs a server check
 * before each purchase, starts the billing flow, and maps billing status plus local flags to one
 * PurchaseState shown on the view. attach registers listeners and starts loading, and detach
 * removes them. openPurchaseDialog and loadSkuDetails can call each other: a finished load reopens
 * the pending selectedSku. Work runs in activity-scoped coroutines, and the flags hasError, buying
 * and showAllPlans are read again by every refreshView.
 */
package app.launcher

import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.CheckSkuRequest
import dralalio.launcher.core.LauncherApp
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.BRException
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.NetworkUtils
import dralalio.launcher.util.ServerConnectionException
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Drives the purchase UI: loads the sku details, opens the purchase flow and
 * reflects the current [PurchaseState] into a [PurchaseView].
 */
class PurchaseUiHelper(
    private val app: LauncherApp,
    private val view: PurchaseView,
    private val activity: BaseActivity,
) : BillingManager.BillingListener, BillingManager.BillingUpdateListener {

    /**
     * Each value is returned by computeState or defaultState and passed to PurchaseView.showState.
     */
    enum class PurchaseState {
        NONE,
        BUYING,
        SHOW_RESUBSCRIBE,
        VIEW_SUB_MONTHLY_OR_YEARLY,
        VIEW_SUB_ONLY_YEARLY,
        VIEW_BUY_SUB_AND_IAP,
        VIEW_ALL_PLANS,
        SHOW_PRO_UNLOCKED,
        WAITING_FOR_CONNECTION,
        VERIFICATION_RUNNING,
        VERIFICATION_FAILED,
        BILLING_CLIENT_NOT_READY,
    }

    /** UI surface the helper reflects state into. */
    interface PurchaseView {
        fun showState(state: PurchaseState)
        /**
         * Suspends the purchase coroutine after the server check and before startPurchase.
         */
        suspend fun awaitAction()
    }

    private val billing = app.billingManager()
    private val connectivityMonitor = app.connectivityMonitor()
    private val preferences = app.preferences()

    private val skuIds: SkuTriple<String> = billing.productIds()
    /**
     * Null when billing has no product config, in which case the select methods fall back to
     * skuIds.
     */
    private val proSkuIds: SkuTriple<String>? = billing.productConfig()?.proSkuIds()

    /** Loaded sku details, keyed by sku id. */
    private val skuDetails = HashMap<String, SkuDetails>()

    /**
     * When false, openPurchaseDialog shows an error and does nothing else; the init timer sets it
     * false.
     */
    private var ready = true
    private var buying = false
    private var showAllPlans = false
    /**
     * Remembered so a later successful load or reconnect can reopen the dialog for the same sku.
     */
    private var selectedSku: String? = null
    /**
     * Kept so a new load can cancel the one still running.
     */
    private var skuJob: Job? = null
    private var skuDetailsLoaded = false

    /**
     * Makes computeState report WAITING_FOR_CONNECTION while a coroutine waits for connectivity.
     */
    private var hasError = false

    init {
        val config = billing.productConfig()
        if (config != null) {
            // Blocks the purchase dialog once the configured end time has passed.
            activity.lifecycleScope.launch {
                // For example, an end time 10000 ms from now delays 10000 ms, then disables
                // purchasing; an end time already passed disables it at once.
                val delta = config.timeframe().endTime() - System.currentTimeMillis()
                if (delta > 0) {
                    delay(delta)
                }
                setReady(false)
            }
        }
    }

    fun setReady(ready: Boolean) { this.ready = ready }

    fun isShowAllPlans(): Boolean = showAllPlans
    private fun setShowAllPlans(value: Boolean) {
        showAllPlans = value
        refreshView()
    }

    fun billing(): BillingManager = billing
    fun connectivityMonitor(): ConnectivityMonitor = connectivityMonitor

    fun shouldAnimateElevation(): Boolean =
        preferences.getBoolean("animate_purchase_button_elevation") ?: false

    fun showYearlySubDiscount(): Boolean =
        preferences.getBoolean("show_yearly_sub_discount") ?: false

    fun shouldShowMonthlySub(): Boolean =
        (preferences.getBoolean("show_monthly_sub") ?: false) ||
            LauncherSettings.showMonthlySub()

    fun shouldShowOnlySub(): Boolean =
        (preferences.getBoolean("only_show_sub_plan") ?: false) ||
            LauncherSettings.onlyShowSubPlan()

    /**
     * Defaults to true, so this is false only if the preference is explicitly false and the
     * setting is off.
     */
    fun shouldShowProLockedBackground(): Boolean =
        (preferences.getBoolean("show_new_pro_locked_background") ?: true) ||
            LauncherSettings.proLockedBackground()

    fun billingState(): BillingManager.BillingState = billing.getState()

    fun setBuying(buying: Boolean) { this.buying = buying }

    /**
     * Returns null without a pro config; any sku whose details have not loaded yet is null inside
     * the triple.
     */
    fun proSkuDetails(): SkuTriple<SkuDetails?>? {
        val ids = proSkuIds
        return if (ids != null) {
            SkuTriple(
                skuDetails[ids.first],
                skuDetails[ids.second],
                skuDetails[ids.third],
            )
        } else {
            null
        }
    }

    fun skuDetails(): SkuTriple<SkuDetails?> {
        return SkuTriple(
            skuDetails[skuIds.first],
            skuDetails[skuIds.second],
            skuDetails[skuIds.third],
        )
    }

    // -- Lifecycle ----------------------------------------------------------

    fun attach() {
        // Listeners are added before the first refresh and load, so billing updates during loading
        // reach this helper.
        billing.connect()
        billing.addListener(this, false)
        billing.addUpdateListener(this)
        refreshView()
        loadSkuDetails()
    }

    /**
     * Only removes listeners; the billing connection opened in attach stays open.
     */
    fun detach() {
        billing.removeListener(this)
        billing.removeUpdateListener(this)
    }

    override fun onBillingUpdated() = refreshView()

    override fun onPurchasesUpdated(state: BillingManager.BillingState) {
        // Clears buying only on a completed purchase, so a pending purchase keeps the BUYING
        // state.
        if (state.isPurchased) {
            buying = false
        }
        refreshView()
    }

    fun toggleShowAllPlans() {
        setShowAllPlans(!showAllPlans)
    }

    fun refreshView() {
        // State flags are plain fields read here, so refreshes must happen on the main thread.
        LauncherUtils.assertMainThread()
        view.showState(computeState())
    }

    /**
     * Checks run in priority order and the first match wins: connection and verification problems
     * come before showAllPlans, and buying comes only after the resubscribe and pro-unlocked
     * checks.
     */
    private fun computeState(): PurchaseState {
        if (!billing.isReady) return PurchaseState.BILLING_CLIENT_NOT_READY
        if (billing.isConnecting || hasError) return PurchaseState.WAITING_FOR_CONNECTION
        if (billing.isVerificationFailed) return PurchaseState.VERIFICATION_FAILED
        if (billing.isVerificationRunning) return PurchaseState.VERIFICATION_RUNNING
        if (showAllPlans) return PurchaseState.VIEW_ALL_PLANS
        if (LauncherSettings.hasResubscribe()) return PurchaseState.SHOW_RESUBSCRIBE
        val state = billing.getState()
        if (state.isSubscribed && !state.isExpired && !state.isLapsed) {
            return PurchaseState.SHOW_RESUBSCRIBE
        }
        if (!state.isProUnlocked && !billing.isIconVisible) return PurchaseState.SHOW_PRO_UNLOCKED
        if (buying) return PurchaseState.BUYING
        return defaultState()
    }

    private fun defaultState(): PurchaseState {
        // The only-sub flag wins over monthly: if both are true, the result is
        // VIEW_SUB_ONLY_YEARLY.
        if (shouldShowOnlySub()) return PurchaseState.VIEW_SUB_ONLY_YEARLY
        if (shouldShowMonthlySub()) return PurchaseState.VIEW_SUB_MONTHLY_OR_YEARLY
        return PurchaseState.VIEW_BUY_SUB_AND_IAP
    }

    // -- SKU availability / loading ------------------------------------------

    fun openPurchaseDialog(sku: String) {
        if (!ready) {
            AppLogger.showError(app.context())
            return
        }
        selectedSku = sku
        LauncherUtils.hapticFeedback(activity)
        val details = skuDetails[sku]
        // Without details the purchase cannot start. Online, it reports an error and reloads.
        // Offline, it shows the waiting state until connectivity returns, then reloads; the reload
        // reopens selectedSku once details exist.
        if (!skuDetailsLoaded || details == null) {
            if (connectivityMonitor.isConnected()) {
                AppLogger.showError(activity)
                loadSkuDetails()
            } else {
                activity.launch {
                    hasError = true
                    refreshView()
                    connectivityMonitor.awaitConnection()
                    hasError = false
                    refreshView()
                    loadSkuDetails()
                }
            }
            return
        }
        // In feature preview, the dialog stops here after the sku is selected and details are
        // checked.
        if (app.features().isFeaturePreview) return
        buying = true
        refreshView()
        // The server check must succeed before the billing flow opens. Its response is only
        // closed, so any failure arrives as an exception.
        activity.launch {
            val body = app.json()
                .encodeToString(CheckSkuRequest.serializer(), CheckSkuRequest(sku, 440.toString()))
                .toRequestBody(NetworkUtils.jsonMediaType())
            val request = Request.Builder()
                .url(preferences.getString("dralalio.launcher.key.SHOP_URL", "https://shop.example") + "/api/check-sku")
                .post(body)
                .build()
            try {
                withContext(Dispatchers.IO) {
                    billing.execute(request).close()
                }
            } catch (exc: ServerConnectionException) {
                // Online means the server itself failed, so the user gets a dialog and buying is
                // reset. Offline, it waits for a connection and retries the whole dialog for
                // selectedSku.
                if (connectivityMonitor.isConnected()) {
                    if (!activity.isDestroyed) {
                        app.dialogManager().show {
                            it.setSummaryRes(R.string.purchase_not_completed)
                            it.setMessageRes(R.string.error_no_server_connection)
                            it.setMessageResWithButtons(R.string.button_okay)
                        }
                    }
                    setBuying(false)
                    refreshView()
                    return@launch
                }
                setBuying(false)
                hasError = true
                refreshView()
                connectivityMonitor.awaitConnection()
                hasError = false
                selectedSku?.let { openPurchaseDialog(it) }
                refreshView()
                return@launch
            }
            view.awaitAction()
            val purchaseType = app.billingManager().purchaseType(sku)
            val event = when (purchaseType) {
                PurchaseType.PRO_IAP -> "pro_purchase_flow_iap_open"
                PurchaseType.PRO_SUB -> "pro_purchase_flow_sub_open"
                else -> null
            }
            // A type-specific event is tracked only for PRO_IAP or PRO_SUB; the generic open event
            // is tracked every time.
            event?.let { app.analytics().track(it) }
            app.analytics().track("pro_purchase_flow_open")
            try {
                billing.startPurchase(activity, details)
            } catch (exc: BRException) {
                // A non-retryable error while online ends the attempt. A retryable error, or any
                // error while offline, waits for a connection and reopens the dialog.
                if (!exc.isRetryable && connectivityMonitor.isConnected()) {
                    setBuying(false)
                    refreshView()
                    return@launch
                }
                setBuying(false)
                hasError = true
                refreshView()
                connectivityMonitor.awaitConnection()
                hasError = false
                selectedSku?.let { openPurchaseDialog(it) }
                refreshView()
            }
        }
    }

    private fun loadSkuDetails() {
        // Loading happens once: after details are stored, later calls return at once.
        if (skuDetailsLoaded) return
        skuJob?.cancel()
        // The first two ids of each triple are queried as subscriptions and the third as in-app
        // products; listOfNotNull drops the pro ids when there is no pro config.
        val subSkuIds = listOfNotNull(skuIds.first, skuIds.second, proSkuIds?.first, proSkuIds?.second)
        val iapSkuIds = listOfNotNull(skuIds.third, proSkuIds?.third)
        skuJob = activity.launch {
            LauncherUtils.retry { _ ->
                try {
                    val iapDetails = billing.querySkuDetails(iapSkuIds, false)
                    val subDetails = billing.querySkuDetails(subSkuIds, true)
                    for (details in iapDetails + subDetails) {
                        skuDetails[details.sku] = details
                    }
                } catch (exc: BRException) {
                    // Waits for a connection before the next attempt.
                    if (exc.isRetryable) {
                        connectivityMonitor.awaitConnection()
                    }
                    // Rethrowing after the wait hands the failure back to retry, which can then
                    // try the query again once online.
                    throw exc
                }
            }
            // Counts as loaded only if at least one detail arrived, so an empty result allows a
            // later load.
            if (skuDetails.isNotEmpty()) {
                skuDetailsLoaded = true
            }
            hasError = false
            refreshView()
            // Resumes a purchase that was waiting for details; without a selection or loaded
            // details, nothing reopens.
            selectedSku?.takeIf { skuDetailsLoaded }?.let { openPurchaseDialog(it) }
        }
    }

    /**
     * Pro sku ids take precedence; the base ids are used only when there is no pro config.
     */
    fun selectFirstSku() = openPurchaseDialog(proSkuIds?.first ?: skuIds.first)
    fun selectSecondSku() = openPurchaseDialog(proSkuIds?.second ?: skuIds.second)
    fun selectThirdSku() = openPurchaseDialog(proSkuIds?.third ?: skuIds.third)
}
