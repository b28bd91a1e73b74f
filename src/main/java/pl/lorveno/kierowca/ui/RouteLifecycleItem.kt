/*
 * Adds one list item with the route's lifecycle controls: refresh, start, finish, retry and
 * correct.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyListScope
import pl.lorveno.kierowca.data.model.DriverRouteDto

/**
 * Visible actions come from the projection, while every other value comes from state or the
 * parameters; callbacks pass through unchanged.
 */
internal fun LazyListScope.routeActionsItem(
    route: DriverRouteDto,
    state: DriverUiState,
    projection: ProjectedDriverRoute,
    locationPermissionGranted: Boolean,
    onRefresh: () -> Unit,
    onStartRoute: () -> Unit,
    onFinishRoute: () -> Unit,
    onRetryRouteAction: () -> Unit,
    onCorrectRouteAction: () -> Unit
) {
    // Feedback, the notification flag and the loading photo and weight requirements pass straight
    // from state without being checked here.
    item {
        // The location flag is not read directly from state. shouldTrackRouteLocation derives it
        // from the location mode, the stored enabled flag and the caller's permission result, so
        // the section sees the permission as well as the setting.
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
