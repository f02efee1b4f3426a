/*
 * Tracks the default network and lets callers suspend until it connects. A counter flow bumps on
 * each network-available callback. awaitConnection rechecks connectivity on the current value and
 * on every bump until connected.
 */
package app.launcher

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** The app's one network monitor: the default network's state, and a wait for it to connect. */
class ConnectivityMonitor(context: Context) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val changes = MutableStateFlow(0)

    init {
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                changes.value++
            }
        })
    }

    @Suppress("DEPRECATION")
    fun isConnected() = manager.activeNetworkInfo?.isConnected == true

    suspend fun awaitConnection() {
        // Returns at once when already connected, because first tests the current value.
        changes.first { isConnected() }
    }
}
