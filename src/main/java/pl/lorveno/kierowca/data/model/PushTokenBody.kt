/*
 * Holds a push token with a platform string that defaults to "android" when omitted.
 */
package pl.lorveno.kierowca.data.model

data class PushTokenBody(
    val token: String,
    val platform: String = "android",
)
