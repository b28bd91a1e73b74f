/*
 * Pairs one DriverRouteDto with an optional SyncStateResponse that defaults to null.
 */
package pl.lorveno.kierowca.data.model

data class RouteResponse(
    val route: DriverRouteDto,
    val syncState: SyncStateResponse? = null
)
