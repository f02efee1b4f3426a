/*
 * Wraps the Play billing client and derives the app's entitlement state from the purchases it
 * reports. Construction starts the connection. Once setup succeeds, in-app and subscription
 * purchases are queried and merged, unacknowledged ones are acknowledged, and the subscription
 * history is checked. Each change recomputes a BillingState from the owned purchases and the
 * optional promotion. That state goes to settings listeners and, for purchase changes, to update
 * listeners. The class also builds offers, looks up sku details, launches the purchase flow and
 * runs plain HTTP requests.
 */
package app.launcher

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import billing.ProductType
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import dralalio.launcher.R
import dralalio.launcher.util.BRException
import dralalio.launcher.util.ListenerList
import dralalio.launcher.util.ServerConnectionException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Three ids in the order monthly subscription, yearly subscription, lifetime item, as productIds
 * and proSkuIds fill them.
 */
typealias SkuTriple<T> = Triple<T, T, T>

enum class PurchaseType { SUB, IAP, PRO_SUB, PRO_IAP }

/**
 * Play billing. Every entitlement follows the purchases the Play client reports in PURCHASED
 * state; without any, every answer is unpaid.
 */
class BillingManager(private val context: Context, private val preferences: SharedPreferences) :
    PurchasesUpdatedListener, BillingClientStateListener {

    interface BillingListener {
        /**
         * By default a settings change is passed on as a plain update, so a listener may override
         * either method.
         */
        fun onSettingsChanged(state: BillingState) = onBillingUpdated()
        fun onBillingUpdated() {}
    }

    interface BillingUpdateListener {
        fun onPurchasesUpdated(state: BillingState)
    }

    class BillingState(
        val isPurchased: Boolean,
        val isSubscribed: Boolean,
        val isExpired: Boolean,
        val isLapsed: Boolean,
        val isProUnlocked: Boolean,
    ) {
        /**
         * Follows any purchase at all, not a particular sku.
         */
        fun isStatusBarHidden() = isPurchased
    }

    class Offer(val title: CharSequence?, val message: CharSequence?, val action: View.OnClickListener)

    class Timeframe(private val end: Long) {
        fun endTime() = end
    }

    /** A promotion: its pro skus are offered until the end time. */
    class ProductConfig(private val end: Long) {
        fun proSkuIds() = SkuTriple("pro_sub_monthly", "pro_sub_yearly", "pro_lifetime")
        fun timeframe() = Timeframe(end)
    }

    /** Reached as license, purchases and getFontPolicy(). */
    inner class Entitlements {
        /**
         * All three answers are the same check: whether any purchase is owned, whatever its sku.
         */
        fun isLicensed() = getState().isPurchased
        fun isPremium() = getState().isPurchased
        fun canInstallFonts() = getState().isPurchased
    }

    val license = Entitlements()
    val purchases get() = license
    fun getFontPolicy() = license

    /**
     * The client reports purchase changes back to this object through onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
    private val http by lazy { OkHttpClient() }
    private val listeners = ListenerList<BillingListener>()
    private val updateListeners = ListenerList<BillingUpdateListener>()
    /**
     * Holds only purchases in PURCHASED state, one per token. Each setPurchases call replaces it.
     */
    private var owned: List<Purchase> = emptyList()
    /**
     * Set from the subscription history. Together with no current subscription it marks the state
     * expired.
     */
    private var hadSubscription = false

    val isReady get() = client.isReady
    /**
     * True while a connection attempt is outstanding, so connect does not start a second one.
     * Either setup callback clears it.
     */
    var isConnecting = false
        private set
    var isVerificationRunning = false
        private set
    var isVerificationFailed = false
        private set
    /** The buy icon shows while nothing is bought. */
    val isIconVisible get() = !getState().isPurchased

    init {
        connect()
    }

    fun productIds() = SkuTriple("sub_monthly", "sub_yearly", "license_lifetime")

    /**
     * A stored end time above zero enables the promotion. A missing or zero value gives null, and
     * then no pro skus exist.
     */
    fun productConfig(): ProductConfig? =
        preferences.getLong("promo_end_time", 0L).takeIf { it > 0L }?.let { ProductConfig(it) }

    /**
     * Pro skus are checked first, then the lifetime id. Anything else, including unknown skus,
     * counts as a subscription: with no promotion, "license_lifetime" gives IAP and "pro_lifetime"
     * gives SUB.
     */
    fun purchaseType(sku: String): PurchaseType {
        val pro = productConfig()?.proSkuIds()
        return when (sku) {
            pro?.third -> PurchaseType.PRO_IAP
            pro?.first, pro?.second -> PurchaseType.PRO_SUB
            productIds().third -> PurchaseType.IAP
            else -> PurchaseType.SUB
        }
    }

    /**
     * Computed fresh on each call from the owned purchases, the history flag and the current
     * promotion. A lone lifetime purchase gives purchased true and subscribed false. It gives
     * expired true only if a subscription was ever recorded.
     */
    fun getState(): BillingState {
        val ids = productIds()
        val pro = productConfig()?.proSkuIds()
        // listOfNotNull drops the pro ids when no promotion is set, leaving only the monthly and
        // yearly ids.
        val subIds = listOfNotNull(ids.first, ids.second, pro?.first, pro?.second)
        val subs = owned.filter { p -> p.skus.any { it in subIds } }
        return BillingState(
            isPurchased = owned.isNotEmpty(),
            isSubscribed = subs.isNotEmpty(),
            isExpired = hadSubscription && subs.isEmpty(),
            isLapsed = subs.any { !it.isAutoRenewing },
            isProUnlocked = pro != null && owned.any { p -> p.skus.any { it in pro.toList() } },
        )
    }

    fun connect() {
        // Does nothing when already connected or while an attempt is pending.
        if (client.isReady || isConnecting) return
        isConnecting = true
        client.startConnection(this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        isConnecting = false
        // Listeners hear the setup result even on failure, but only a successful setup loads
        // purchases.
        if (result.responseCode == BillingResponseCode.OK) queryPurchases()
        notifyChanged(false)
    }

    override fun onBillingServiceDisconnected() {
        isConnecting = false
        notifyChanged(false)
    }

    private fun queryPurchases() {
        // The subscription query runs inside the in-app callback, so both lists reach setPurchases
        // in one call.
        client.queryPurchasesAsync(SkuType.INAPP) { _, inapp ->
            client.queryPurchasesAsync(SkuType.SUBS) { _, subs -> setPurchases(inapp + subs) }
        }
        // Runs alongside the purchase queries, so its notification may come before or after
        // theirs. Its callback notifies so the expired flag reaches listeners.
        client.queryPurchaseHistoryAsync(SkuType.SUBS) { _, records ->
            hadSubscription = !records.isNullOrEmpty()
            notifyChanged(true)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // New purchases are added to those already owned, and setPurchases drops duplicate tokens
        // and other states. A failed or cancelled result leaves the state unchanged.
        if (result.responseCode == BillingResponseCode.OK && purchases != null) setPurchases(owned + purchases)
    }

    private fun setPurchases(list: List<Purchase>) {
        // Filtering comes before distinctBy, so the first PURCHASED entry of each token is kept.
        owned = list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.distinctBy { it.purchaseToken }
        val unacknowledged = owned.filter { !it.isAcknowledged }
        // left counts the outstanding acknowledgements, and each reply decrements it. With two
        // unacknowledged purchases, verification still runs after the first reply and stops after
        // the second.
        var left = unacknowledged.size
        isVerificationRunning = left > 0
        for (purchase in unacknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            // The failed flag reflects only the latest reply, so a later success clears an earlier
            // failure.
            client.acknowledgePurchase(params) { result ->
                isVerificationFailed = result.responseCode != BillingResponseCode.OK
                isVerificationRunning = --left > 0
                notifyChanged(true)
            }
        }
        // Notifies at once with the new owned list, before any acknowledgement reply arrives.
        notifyChanged(true)
    }

    /**
     * Settings listeners hear every change. Update listeners hear only changes to purchases or
     * history.
     */
    private fun notifyChanged(purchasesChanged: Boolean) {
        val state = getState()
        listeners.forEach { it.onSettingsChanged(state) }
        if (purchasesChanged) updateListeners.forEach { it.onPurchasesUpdated(state) }
    }

    fun addListener(listener: BillingListener, notifyNow: Boolean) {
        listeners.addListener(listener)
        // With notifyNow, the new listener gets the current state at once rather than waiting for
        // the next change.
        if (notifyNow) listener.onSettingsChanged(getState())
    }

    fun removeListener(listener: BillingListener) = listeners.removeListener(listener)

    fun addUpdateListener(listener: BillingUpdateListener) = updateListeners.addListener(listener)

    fun removeUpdateListener(listener: BillingUpdateListener) = updateListeners.removeListener(listener)

    /** The offer shown in place of a licensed feature's enable button; its action opens the purchase screen. */
    fun fetchOffer(isActive: Boolean, type: ProductType) = Offer(
        context.getText(if (isActive) R.string.offer_preview_active else R.string.offer_get_license),
        context.getText(R.string.offer_license_required),
        View.OnClickListener { PurchaseScreen.open(it) },
    )

    /**
     * Resumes with the details, or an empty list when they are null. A non-OK response resumes
     * with a BRException carrying the result.
     */
    suspend fun querySkuDetails(skus: List<String>, subs: Boolean): List<SkuDetails> =
        suspendCancellableCoroutine { continuation ->
            val params = SkuDetailsParams.newBuilder().setSkusList(skus)
                .setType(if (subs) SkuType.SUBS else SkuType.INAPP).build()
            client.querySkuDetailsAsync(params) { result, details ->
                if (result.responseCode == BillingResponseCode.OK) continuation.resume(details.orEmpty())
                else continuation.resumeWithException(BRException(result))
            }
        }

    fun startPurchase(activity: Activity, details: SkuDetails) {
        val result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
        // Only a failure to launch throws here. The purchase outcome arrives later through
        // onPurchasesUpdated.
        if (result.responseCode != BillingResponseCode.OK) throw BRException(result)
    }

    /** Runs a shop request; a failed connection or a reply other than 2xx throws. */
    fun execute(request: Request): Response {
        val response = try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            // The connection failure is rethrown with the request URL attached.
            throw ServerConnectionException(request.url.toString(), e)
        }
        if (!response.isSuccessful) {
            // The response is closed before throwing because the caller never receives it. On
            // success the caller gets an open response and must close it.
            response.close()
            throw ServerConnectionException("${request.url}: ${response.code}")
        }
        return response
    }
}
