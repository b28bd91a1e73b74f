/*
 * Shows a driver route by handing it straight to RouteStageSummaryCard.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable
import pl.lorveno.kierowca.data.model.DriverRouteDto

@Composable
internal fun RouteStageDriverRouteItem(route: 
        DriverRouteDto) {
        RouteStageSummaryCard(route)
}
