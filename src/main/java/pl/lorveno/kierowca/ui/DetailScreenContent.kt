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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Scaffold body for the route detail screen. When the projection or its route is null it emits
 * nothing at all, not even the padded Box.
 */
@OptIn(ExperimentalMaterialApi::class)
@Suppress("KotlinConstantConditions")
private class DetailScreenContent(
    private val projection: ProjectedDriverRoute?,
    private val pullRefreshState: PullRefreshState,
    private val horizontalPadding: Dp,
    private val state: DriverUiState,
    private val context: Context,
    private val locationPermissionGranted: Boolean,
    private val onRefresh: () -> Unit,
    private val onStartRoute: () -> Unit,
    private val onFinishRoute: () -> Unit,
    private val onRetryRouteAction: () -> Unit,
    private val onCorrectRouteAction: () -> Unit,
    private val onPhoto: (RoutePhotoDto) -> Unit,
    private val onDeletePhoto: (RoutePhotoDto) -> Unit,
    private val onDeleteUpload: (PhotoUploadEntity) -> Unit,
    private val onRetryUpload: (PhotoUploadEntity) -> Unit
) : Function3<PaddingValues, Composer, Int, Unit> {
    override fun invoke(padding: PaddingValues, composer: Composer, changed: Int) {
        var changed = changed
        // If the caller left the padding's change bits at 0, the composer is asked: 0b0100 marks
        // the padding as changed and 0b0010 as unchanged, so the skip test below can read them.
        if (changed and 0b0110 == 0) changed = changed or if (composer.changed(padding)) 0b0100 else 0b0010
        // Skips only when the padding is unchanged and the composer allows skipping
        if (changed and 0b0001_0011 != 0b0001_0010 || !composer.skipping) {
            // Tracing starts only while a trace is recording, and it must stay paired with the end
            // call further down.
            if (isTraceInProgress()) traceEventStart(
                161013016,
                changed,
                -1,
                "pl.lorveno.kierowca.ui.DetailScreen.<anonymous>.<anonymous> (DriverApp.kt:5209)"
            )
            val route = projection?.route
            if (route != null) {
                // Pull-to-refresh sits on the Box, so the gesture works across the whole list, and
                // the Box lets the indicator overlay it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .pullRefresh(pullRefreshState)
                ) {
                    LazyColumn(
                        Modifier.Companion.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(24.dp)
                    ) {
                        // The item order here is the on-screen order: header, status, actions,
                        // photos, footer.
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
                        routeFooterItem(state)
                    }
                    // This is emitted after the list so it draws on top, at the top centre. It
                    // shows as refreshing while state.refreshing is true.
                    PullRefreshIndicator(
                        refreshing = state.refreshing,
                        state = pullRefreshState,
                        modifier = Modifier.Companion.align(Alignment.TopCenter),
                        backgroundColor = TppTheme.colors.card,
                        contentColor = TppTheme.colors.forest
                    )
                }
            }
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
