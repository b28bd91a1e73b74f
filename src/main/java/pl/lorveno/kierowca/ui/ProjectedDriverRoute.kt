/*
 * Bundles a route with its visible actions and flags for pending loading and unloading weights.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.upload.RouteActionEntity

data class ProjectedDriverRoute(
    val route: DriverRouteDto,
    val visibleActions: List<RouteActionEntity>,
    val loadingWeightPending: Boolean,
    val unloadingWeightPending: Boolean
)
