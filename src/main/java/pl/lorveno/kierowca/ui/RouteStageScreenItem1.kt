package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.lorveno.kierowca.data.model.DriverRouteDto

/**
 * List item that renders the summary card for this one route.
 */
private class RouteStageScreenItem1(private val route: 
        DriverRouteDto) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(`$this$item`: LazyItemScope): Unit {
        RouteStageSummaryCard(route)
    }
}
