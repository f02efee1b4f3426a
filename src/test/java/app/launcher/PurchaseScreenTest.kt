/*
 * Robolectric tests for the purchase sheet opened over HomeActivity. Each test stores preferences
 * and builds the activity, swaps the billing manager's client for FakeBillingClient, opens
 * PurchaseScreen and compares the sheet header with the purchase_states entry for an expected
 * PurchaseState. State changes come from flipping the fake's fields, completing its captured setup
 * and acknowledge listeners, calling onPurchasesUpdated directly or toggling network state. Shop
 * requests go to a CheckSkuServer, whose recorded requests are polled with until().
 */
package app.launcher

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import app.launcher.PurchaseUiHelper.PurchaseState
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import shop.CheckSkuServer
import java.util.concurrent.TimeUnit

/** Play client stand-in: reports no purchases, grants nothing; answers only what the test sets. */
private class FakeBillingClient : BillingClient() {
    var ready = true
    /**
     * When false, every SKU details query answers OK with an empty list. When true, it builds one
     * SkuDetails per requested SKU, using that SKU as productId and the query's type.
     */
    var withDetails = false
    /**
     * Captured but never called by the fake, so the manager stays in its connecting phase until a
     * test calls onBillingSetupFinished itself.
     */
    var setup: BillingClientStateListener? = null
    /**
     * Acknowledge listeners queue in call order; tests finish them one at a time with removeAt(0),
     * choosing the result code.
     */
    val acks = ArrayList<AcknowledgePurchaseResponseListener>()
    override fun isReady() = ready
    override fun startConnection(l: BillingClientStateListener) { setup = l }
    /**
     * Query answers arrive synchronously on the caller's thread, with OK and no purchases.
     */
    override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) = l.onQueryPurchasesResponse(result(0), mutableListOf())
    override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) = l.onPurchaseHistoryResponse(result(0), null)
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = l.onSkuDetailsResponse(result(0),
        if (withDetails) p.skusList.map { SkuDetails("""{"productId":"$it","type":"${p.skuType}","price":"1","title":"t"}""") }.toMutableList() else mutableListOf())
    /**
     * Every billing flow reports USER_CANCELED, so no purchase can arise from the UI.
     */
    override fun launchBillingFlow(a: Activity, p: BillingFlowParams) = result(BillingResponseCode.USER_CANCELED)
    override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) { acks += l }
    override fun getConnectionState() = 0
    override fun isFeatureSupported(f: String) = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)
    /**
     * The synchronous query throws, so any code path that uses it fails the test.
     */
    override fun queryPurchases(t: String) = throw UnsupportedOperationException()
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) {}
    override fun endConnection() {}
    override fun launchPriceChangeConfirmationFlow(a: Activity, p: PriceChangeFlowParams, l: PriceChangeConfirmationListener) {}
}

private fun result(code: Int): BillingResult = BillingResult.newBuilder().setResponseCode(code).build()

@RunWith(RobolectricTestRunner::class)
class PurchaseScreenTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val app = LauncherApplication.getOrCreateComponent(context)
    private val billing = app.billingManager()
    private val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
    private lateinit var a: HomeActivity

    // Onboarding flags are set to -1, a long with every bit set. Extra pairs are stored as longs
    // when they are Long and as their string form otherwise, so a URL goes in as a string and 1L
    // as a long.
    private fun start(vararg prefs: Pair<String, Any>): HomeActivity {
        val edit = app.preferences.edit().putBoolean("dralalio.launcher.key.TERMS_ACCEPTED", true)
            .putLong("dralalio.launcher.key.ONBOARDING_FLAGS", -1L)
        for ((k, v) in prefs) if (v is Long) edit.putLong(k, v) else edit.putString(k, v.toString())
        edit.commit()
        a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val root = a.window.decorView.parent
        // Calls the private dispatchAppVisibility(true) through reflection on the decor view's
        // parent, the window's root, before draining the looper.
        root.javaClass.getDeclaredMethod("dispatchAppVisibility", Boolean::class.java).apply { isAccessible = true }.invoke(root, true)
        idle()
        return a
    }

    // Each call installs a new fake into the manager's private client field, replacing whatever
    // client it held. The tests call it after start() and before open().
    private fun fake() = FakeBillingClient().also {
        BillingManager::class.java.getDeclaredField("client").apply { isAccessible = true }.set(billing, it)
    }

    private fun idle() = ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    private fun open() = PurchaseScreen.open(a.rootView).also { idle() }
    // The sheet is found as the parent of the header view and is null while no sheet is shown.
    private fun sheet() = a.findViewById<View>(R.id.header_text_view)?.parent as ViewGroup?
    private fun assertState(s: PurchaseState) = assertEquals(a.resources.getStringArray(R.array.purchase_states)[s.ordinal],
        sheet()!!.findViewById<TextView>(R.id.header_text_view).text.toString())
    private fun clickPlan() = sheet()!!.findViewById<View>(R.id.button_primary).performClick().also { idle() }
    // Depth-first search that returns the first TextView whose text equals t, or null if none
    // does.
    private fun View.withText(t: CharSequence): View? = if (this is TextView && text.toString() == t.toString()) this
        else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.withText(t) }
    // Builds purchase JSON with purchaseState 0, acknowledged false and an empty signature; the
    // fake's acks list grows after such purchases arrive.
    private fun purchase(sku: String, token: String, renewing: Boolean = true) = Purchase(JSONObject().put("productId", sku)
        .put("purchaseToken", token).put("purchaseState", 0).put("acknowledged", false).put("autoRenewing", renewing).toString(), "")
    // Polls for up to ten seconds, sleeping 20 ms and draining the main looper each round, because
    // shop responses come from another thread. It does not fail on timeout; the next assertion
    // does.
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun allPlansSwitchOffersTheSecondAndThirdPlan() {
        CheckSkuServer(maxRequests = 3).use { server ->
            start("dralalio.launcher.key.SHOP_URL" to server.url)
            fake().withDetails = true
            val screen = open()
            val button = { id: Int -> sheet()!!.findViewById<View>(id) }
            val shown = { listOf(R.id.button_second_plan, R.id.button_third_plan).map { button(it).visibility == View.VISIBLE } }
            // Before the preference change only the third plan button is visible.
            assertEquals(listOf(false, true), shown())
            app.preferences.edit().putBoolean("only_show_sub_plan", true).commit()
            screen.content.refreshView()
            // With only_show_sub_plan set, a refresh switches to VIEW_SUB_ONLY_YEARLY and hides
            // both extra buttons.
            assertState(PurchaseState.VIEW_SUB_ONLY_YEARLY)
            assertEquals(listOf(false, false), shown())
            clickPlan()
            until { server.requests.size == 1 }
            button(R.id.button_all_plans).performClick()
            assertState(PurchaseState.VIEW_ALL_PLANS)
            assertEquals(listOf(true, true), shown())
            button(R.id.button_second_plan).performClick()
            until { server.requests.size == 2 }
            button(R.id.button_third_plan).performClick()
            until { server.requests.size == 3 }
            // The primary button in the yearly-only view and the second plan button both request
            // sub_yearly; the third plan button requests license_lifetime.
            assertEquals(listOf("sub_yearly", "sub_yearly", "license_lifetime"), server.requests.map { JSONObject(it.body).getString("sku") })
        }
    }

    @Test
    fun computeStateChecksInOrder() {
        start()
        val client = fake().apply { ready = false }
        val screen = open()
        // Each following step changes one input and checks the state it leads to: not ready, ready
        // with setup pending, setup done with nothing owned, then purchases awaiting
        // acknowledgement.
        assertState(PurchaseState.BILLING_CLIENT_NOT_READY)
        client.ready = true
        screen.content.refreshView()
        assertState(PurchaseState.WAITING_FOR_CONNECTION)
        client.setup!!.onBillingSetupFinished(result(0))
        assertState(PurchaseState.VIEW_BUY_SUB_AND_IAP)
        billing.onPurchasesUpdated(result(0), mutableListOf(purchase("license_lifetime", "t1")))
        assertState(PurchaseState.VERIFICATION_RUNNING)
        client.acks.removeAt(0).onAcknowledgePurchaseResponse(result(0))
        assertState(PurchaseState.SHOW_PRO_UNLOCKED)
        billing.onPurchasesUpdated(result(0), mutableListOf(purchase("sub_yearly", "t2")))
        // The first acknowledge for t2 fails, giving VERIFICATION_FAILED. A further acknowledge
        // listener is queued after it, and completing that one with OK gives SHOW_RESUBSCRIBE.
        client.acks.removeAt(0).onAcknowledgePurchaseResponse(result(BillingResponseCode.ERROR))
        assertState(PurchaseState.VERIFICATION_FAILED)
        client.acks.removeAt(0).onAcknowledgePurchaseResponse(result(0))
        assertState(PurchaseState.SHOW_RESUBSCRIBE)
        screen.content.toggleShowAllPlans()
        assertState(PurchaseState.VIEW_ALL_PLANS)
    }

    @Test
    fun offlinePlanWaitsThenReloadsAndChecksSku() {
        CheckSkuServer().use { server ->
            start("dralalio.launcher.key.SHOP_URL" to server.url)
            val client = fake()
            // Reads the private sheet field of the screen that open() returns, so its action field
            // can be watched below.
            val sheet = PurchaseScreen::class.java.getDeclaredField("sheet").apply { isAccessible = true }.get(open())
            // With no active network, the plan click waits instead of sending a request.
            cm.setActiveNetworkInfo(null)
            clickPlan()
            assertState(PurchaseState.WAITING_FOR_CONNECTION)
            client.withDetails = true
            cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
            // Marks Wi-Fi connected and calls onAvailable on every registered callback, after
            // which exactly one check-sku request arrives.
            cm.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            until { server.requests.isNotEmpty() }
            val request = server.requests.single()
            assertEquals("POST /api/check-sku application/json; charset=utf-8", "${request.method} ${request.path} ${request.contentType}")
            // The body is compared as re-serialized JSON text, so it must hold exactly these two
            // keys and values.
            assertEquals(JSONObject().put("sku", "sub_monthly").put("version", "440").toString(), JSONObject(request.body).toString())
            // Waits until the sheet's private action field is set before expecting BUYING.
            until { sheet.javaClass.getDeclaredField("action").apply { isAccessible = true }.get(sheet) != null }
            assertState(PurchaseState.BUYING)
            clickPlan()
            // After the second click the sheet is back in the buy view, and with the fake
            // cancelling every flow no license is granted.
            assertState(PurchaseState.VIEW_BUY_SUB_AND_IAP)
            assertFalse(billing.license.isLicensed())
        }
    }

    @Test
    fun failingShopOnlineShowsPurchaseNotCompleted() {
        CheckSkuServer(500).use { server ->
            start("dralalio.launcher.key.SHOP_URL" to server.url)
            fake().withDetails = true
            open()
            clickPlan()
            // The error text is searched for in the whole root view, not only in the sheet.
            until { a.rootView.withText(a.getText(R.string.purchase_not_completed)) != null }
            assertNotNull(a.rootView.withText(a.getText(R.string.purchase_not_completed)))
            assertState(PurchaseState.VIEW_BUY_SUB_AND_IAP)
        }
    }

    @Test
    fun passedPromoEndTimeMakesHelperNotReady() {
        CheckSkuServer().use { server ->
            start("dralalio.launcher.key.SHOP_URL" to server.url, "promo_end_time" to 1L)
            fake().withDetails = true
            open()
            clickPlan()
            assertState(PurchaseState.VIEW_BUY_SUB_AND_IAP)
            assertTrue(server.requests.isEmpty())
        }
    }

    @Test
    fun unpaidAnswersAndStatusBarStaysShown() {
        // This test keeps the real billing client, because fake() is not called.
        start()
        app.preferences.edit().putBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", true).commit()
        val answers = { listOf(billing.license.isLicensed(), billing.purchases.isPremium(), billing.getFontPolicy().canInstallFonts(),
            a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0) }
        assertEquals(listOf(false, false, false, false), answers())
        billing.onPurchasesUpdated(result(0), mutableListOf(purchase("license_lifetime", "t1")))
        // With HIDE_STATUS_BAR already on, one lifetime purchase flips the license, premium and
        // font answers and the fullscreen flag together.
        assertEquals(listOf(true, true, true, true), answers())
    }
}
