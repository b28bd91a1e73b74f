/*
 * Request body pairing a list of route points with one batch identifier.
 */
package pl.lorveno.kierowca.data.model

data class RoutePointBatchBody(
    val clientBatchId: String,
    val points: List<RoutePointDto>,
)
