/*
 * Reports whether the device's current network has validated internet access, either as a one-off
 * check or as a flow. The flow emits the current state when collection starts. It then re-checks
 * the active network on each default-network callback and drops repeated values. The callback is
 * unregistered when collection ends.
 */
package pl.lorveno.kierowca.data.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class NetworkMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Every callback ignores its network argument and re-queries the active network, so the
     * emitted value reflects the whole device state.
     */
    val isOnline: Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(isCurrentlyValidated())
            }

            override fun onLost(network: Network) {
                trySend(isCurrentlyValidated())
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                trySend(isCurrentlyValidated())
            }
        }

        // Sent before registering so collectors get a value even if no callback ever fires.
        trySend(isCurrentlyValidated())
        connectivityManager.registerDefaultNetworkCallback(callback)

        awaitClose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }.distinctUntilChanged()

    fun isCurrentlyValidated(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasValidatedInternet()
    }
}

internal fun NetworkCapabilities.hasValidatedInternet(): Boolean =
    hasValidatedInternetCapabilities(
        hasInternet = hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
        hasValidated = hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    )

/**
 * Both capabilities are needed, so internet that is not yet validated (true, false) gives false.
 */
internal fun hasValidatedInternetCapabilities(hasInternet: Boolean, hasValidated: Boolean): Boolean =
    hasInternet && hasValidated
