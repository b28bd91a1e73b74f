/*
 * Holds a stored count and arrived and off-route flags, plus optional progress, remaining metres
 * and route version.
 */
package pl.lorveno.kierowca.data.model

data class RoutePointsResponse(
    val ok: Boolean,
    val stored: Int,
    val progress: Double?,
    val remainingDistanceMeters: Int?,
    val arrived: Boolean,
    val offRoute: Boolean,
    val routeVersion: Long?
)
