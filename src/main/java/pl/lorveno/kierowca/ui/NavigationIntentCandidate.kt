/*
 * Pairs a URI string with an optional package name.
 */
package pl.lorveno.kierowca.ui

data class NavigationIntentCandidate(
    val uri: String,
    val packageName: String? = null,
)
