/*
 * Lays out the route detail screen as one pull-to-refresh list of route sections, drawn only while
 * the projection carries a route. Each section helper receives the route together with the shared
 * DriverUiState. Route actions go to the actions item, and photo and upload actions go to the
 * photos item. The pull gesture is handled through the caller-owned PullRefreshState, while the
 * spinner follows state.refreshing.
 */
package pl.lorveno.kierowca.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * The opt-in is needed because the Material pull-refresh APIs used below are marked experimental.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun DetailScreenContent(
    padding: PaddingValues,
    projection: ProjectedDriverRoute?,
    pullRefreshState: PullRefreshState,
    horizontalPadding: Dp,
    state: DriverUiState,
    context: Context,
    locationPermissionGranted: Boolean,
    onRefresh: () -> Unit,
    onStartRoute: () -> Unit,
    onFinishRoute: () -> Unit,
    onRetryRouteAction: () -> Unit,
    onCorrectRouteAction: () -> Unit,
    onPhoto: (RoutePhotoDto) -> Unit,
    onDeletePhoto: (RoutePhotoDto) -> Unit,
    onDeleteUpload: (PhotoUploadEntity) -> Unit,
    onRetryUpload: (PhotoUploadEntity) -> Unit
) {
            val route = projection?.route
            // With no projection or no route, nothing is emitted, not even the refresh indicator,
            // so the screen stays blank and cannot be pulled.
            if (route != null) {
                // The outer padding is applied before pullRefresh, so both the gesture area and
                // the indicator's top-center anchor sit inside it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .pullRefresh(pullRefreshState)
                ) {
                    // Sections appear top to bottom in the order they are added below, spaced 24
                    // dp apart.
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(24.dp)
                    ) {
                        routeHeaderItem(route, state, context)
                        routeStatusItem(state)
                        routeActionsItem(
                            route = route,
                            state = state,
                            projection = projection,
                            locationPermissionGranted = locationPermissionGranted,
                            onRefresh = onRefresh,
                            onStartRoute = onStartRoute,
                            onFinishRoute = onFinishRoute,
                            onRetryRouteAction = onRetryRouteAction,
                            onCorrectRouteAction = onCorrectRouteAction
                        )
                        routePhotosItem(
                            route = route,
                            state = state,
                            projection = projection,
                            onPhoto = onPhoto,
                            onDeletePhoto = onDeletePhoto,
                            onDeleteUpload = onDeleteUpload,
                            onRetryUpload = onRetryUpload
                        )
                        // The footer comes last and needs only the shared state.
                        routeFooterItem(state)
                    }
                    // It is declared after the list so that the Box draws the indicator on top of
                    // the list content.
                    PullRefreshIndicator(
                        refreshing = state.refreshing,
                        state = pullRefreshState,
                        modifier = Modifier.align(Alignment.TopCenter),
                        backgroundColor = TppTheme.colors.card,
                        contentColor = TppTheme.colors.forest
                    )
                }
            }
}
