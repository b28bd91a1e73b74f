/*
 * Reports a required reverbStatus string, with socket id and error optional and null by default.
 */
package pl.lorveno.kierowca.data.model

data class RealtimeStatusBody(
    val reverbStatus: String,
    val socketId: String? = null,
    val error: String? = null,
)
