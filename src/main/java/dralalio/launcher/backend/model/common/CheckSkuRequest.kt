package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/** Body of the shop's check-sku call: the chosen sku and the app version. */
@Serializable
data class CheckSkuRequest(val sku: String, val version: String)
