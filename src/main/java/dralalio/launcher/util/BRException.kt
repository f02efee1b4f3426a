package dralalio.launcher.util

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

/** A billing call that did not answer OK; transient codes may be retried. */
class BRException(val result: BillingResult) : Exception("Billing code ${result.responseCode}: ${result.debugMessage}") {
    val isRetryable: Boolean
        get() = when (result.responseCode) {
            BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.SERVICE_TIMEOUT, BillingResponseCode.ERROR -> true
            else -> false
        }
}

/** The shop server could not be reached or did not answer with success. */
class ServerConnectionException(message: String, cause: Throwable? = null) : Exception(message, cause)
