/*
 * Immutable value pairing a point id with a label and coordinates, each of which may be null.
 */
package pl.lorveno.kierowca.data.model

data class NavigationPointDto(
    val id: String,
    val label: String?,
    val latitude: Double?,
    val longitude: Double?,
)
