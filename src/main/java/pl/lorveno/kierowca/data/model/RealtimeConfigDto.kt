/*
 * Holds Reverb connection settings; disabled by default, with the app key, base URL and origin all
 * null.
 */
package pl.lorveno.kierowca.data.model

data class RealtimeConfigDto(
    val reverbEnabled: Boolean = false,
    val reverbAppKey: String? = null,
    val reverbWsBaseUrl: String? = null,
    val reverbOrigin: String? = null,
)
