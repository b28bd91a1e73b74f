/*
 * Holds one location sample for a trip and driver, with accuracy, timestamp, charging state, and
 * optional speed, bearing and battery readings.
 */
package pl.lorveno.kierowca.data.model

data class RoutePointDto(
    val clientPointId: String,
    val trip_id: String,
    val driver_id: String,
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
    val speed: Double?,
    val bearing: Double?,
    val timestamp: Long,
    val battery: Int?,
    val charging: Boolean
)
