/*
 * Result of a route action: two status flags plus the returned route.
 */
package pl.lorveno.kierowca.data.model

data class RouteActionResponse(
    val ok: Boolean,
    val alreadyProcessed: Boolean,
    val route: DriverRouteDto,
)
