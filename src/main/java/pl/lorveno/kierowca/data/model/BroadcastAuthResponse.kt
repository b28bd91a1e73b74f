/*
 * Wraps the single auth string returned for a broadcast authorization.
 */
package pl.lorveno.kierowca.data.model

data class BroadcastAuthResponse(
    val auth: String,
)
