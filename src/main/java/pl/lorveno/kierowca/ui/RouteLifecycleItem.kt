package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.lorveno.kierowca.data.model.DriverRouteDto

/**
 * Visible actions come from the projection, while every other value comes from state or the
 * constructor; callbacks pass through unchanged.
 */
private class RouteLifecycleItem(
    private val route: DriverRouteDto,
    private val state: DriverUiState,
    private val projection: ProjectedDriverRoute,
    private val locationPermissionGranted: Boolean,
    private val onRefresh: () -> Unit,
    private val onStartRoute: () -> Unit,
    private val onFinishRoute: () -> Unit,
    private val onRetryRouteAction: () -> Unit,
    private val onCorrectRouteAction: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // routeLocationEnabled receives shouldTrackRouteLocation over mode, stored flag and
        // permission, not state.routeLocationEnabled alone, so a permission change alters the
        // section even when state is unchanged.
        RouteLifecycleSection(
            route = route,
            selectedDate = state.selectedDate,
            feedback = state.feedback,
            visibleActions = projection.visibleActions,
            routeProgressNotificationEnabled = state.routeProgressNotificationEnabled,
            routeLocationEnabled = shouldTrackRouteLocation(
                state.routeLocationMode,
                state.routeLocationEnabled,
                locationPermissionGranted
            ),
            loadingPhotoRequirement = state.loadingPhotoRequirement,
            loadingWeightRequirement = state.loadingWeightRequirement,
            onRefresh = onRefresh,
            onStartRoute = onStartRoute,
            onFinishRoute = onFinishRoute,
            onRetryRouteAction = onRetryRouteAction,
            onCorrectRouteAction = onCorrectRouteAction
        )
    }
}
