/*
 * Builds a single-fix location request and waits for one current location as a suspend call.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object LocationUtils {
    /** One balanced-power fix, for the weather location. */
    fun createLocationRequest(): LocationRequest =
        LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10_000L).setMaxUpdates(1).build()

    /** The current location, or null when none could be had. */
    @SuppressLint("MissingPermission")
    suspend fun awaitLocation(client: FusedLocationProviderClient, request: LocationRequest): Location? =
        suspendCancellableCoroutine { continuation ->
            client.getCurrentLocation(request.priority, null).addOnCompleteListener { task ->
                continuation.resume(if (task.isSuccessful) task.result else null)
            }
        }
}
