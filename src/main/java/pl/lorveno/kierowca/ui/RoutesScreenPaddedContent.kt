/*
 * Lays out the routes screen inside a Scaffold's content area as a vertically scrolling list that
 * supports pull-to-refresh. Everything shown is read from one DriverUiState, while user actions go
 * out through the callbacks and activity-result launchers. The three MutableState holders are
 * passed to child composables rather than read here. Reminder cards are added only when their
 * predicate accepts the matching reminder, and routes give way to an empty-state message when
 * there are none.
 */
package pl.lorveno.kierowca.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Body of the routes Scaffold: it takes the PaddingValues the Scaffold passes in, then the state
 * and callbacks.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun routesScreenBody(
    padding: PaddingValues,
    state: DriverUiState,
    onRefresh: () -> Unit,
    horizontalPadding: Dp,
    compactWidth: Boolean,
    onDate: (String) -> Unit,
    context: Context,
    prepareCameraMetadata: () -> Job,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onPhotoQueue: () -> Unit,
    onRoute: (String) -> Unit,
    showRouteDatePicker: MutableState<Boolean>,
    showTachographConfirmation: MutableState<Boolean>,
    cameraUri: MutableState<Uri?>,
) {
    // The same refresh state drives both the pullRefresh modifier and the indicator below, so the
    // spinner follows state.refreshing and a pull calls onRefresh.
    val refreshState = rememberPullRefreshState(state.refreshing, onRefresh)

    // Applying the Scaffold padding before pullRefresh keeps the gesture area and the indicator
    // inside the Scaffold's bars.
    Box(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .pullRefresh(refreshState)
    ) {
        // Items always come in this order: header, date filter, any reminders, summary, queue
        // banner, routes or the empty message, then the error text.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            item { RoutesScreenHeader(compactWidth, state, showRouteDatePicker) }
            item { RoutesDateFilter(state, onDate) }
            if (shouldShowTachographReminderCard(state.tachographReminder)) {
                item { TachographReminderCard(state, showTachographConfirmation) }
            }
            if (shouldShowDispatchSheetReminderCard(state.dispatchSheetReminder)) {
                item { DispatchSheetReminderCard(state, context, prepareCameraMetadata, cameraLauncher, cameraPermissionLauncher, cameraUri) }
            }
            item { RoutesSummary(state) }
            item { OperationalQueueBanner(state, onPhotoQueue) }
            if (state.displayRoutes.isEmpty()) {
                item { EmptyState("Brak tras na wybrany dzień.") }
            } else {
                // Keying by route id keeps each card's identity across refreshes; LazyColumn
                // throws if two routes share an id.
                items(state.displayRoutes, key = { it.id }) { route -> StitchRouteCard(route, onRoute) }
            }
            // Added on every composition, whether or not there is an error.
            item { ErrorText(state.error) }
        }

        // Declared after the list in the Box, so it draws on top of it, centred at the top.
        PullRefreshIndicator(
            refreshing = state.refreshing,
            state = refreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = TppTheme.colors.card,
            contentColor = TppTheme.colors.forest
        )
    }
}
