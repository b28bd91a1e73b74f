/*
 * Immutable driver record with an id, a display name and an optional anonymous label.
 */
package pl.lorveno.kierowca.data.model

data class DriverDto(
    val id: String,
    val displayName: String,
    val anonymousLabel: String?
)
