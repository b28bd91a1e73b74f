@file:JvmName("NetworkMonitorKt")

package pl.lorveno.kierowca.data.sync

import android.net.NetworkCapabilities

/**
 * Online requires the internet capability and system validation, not just a connection.
 */
internal fun NetworkCapabilities.hasValidatedInternet(): Boolean =
    hasValidatedInternetCapabilities(
        hasInternet = hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
        hasValidated = hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    )

/**
 * Takes plain flags, so it runs without a NetworkCapabilities instance.
 */
internal fun hasValidatedInternetCapabilities(hasInternet: Boolean, hasValidated: Boolean): Boolean =
    hasInternet && hasValidated
