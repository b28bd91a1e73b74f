/*
 * Groups DriverRouteDto entries under today, which defaults to an empty list rather than null.
 */
package pl.lorveno.kierowca.data.model

data class RoutesBucketDto(
    val today: List<DriverRouteDto> = emptyList()
)
