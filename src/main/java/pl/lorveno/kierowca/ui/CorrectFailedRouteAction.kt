/*
 * Resolves a failed outbox route action for the driver view model. The outbox call runs first, and
 * the shared _state changes only if that call succeeds; a discarded action then also reopens a
 * route screen. If the outbox call throws, the action lists stay as they are and the error is
 * stored in state through withApiError.
 */
package pl.lorveno.kierowca.ui

import kotlinx.coroutines.flow.update
import pl.lorveno.kierowca.data.upload.RouteActionEntity
import pl.lorveno.kierowca.data.upload.RouteActionType
import pl.lorveno.kierowca.data.upload.isWorkerCancellationFailure

/**
 * Retries an action that failed because its worker was cancelled; any other failed action
 * is discarded and the matching start or finish route screen is opened again.
 */
internal suspend fun DriverViewModel.correctFailedRouteAction(action: RouteActionEntity) {
    // Computed once so the outbox call, the state update and the navigation all follow the same
    // branch.
    val retry = isWorkerCancellationFailure(action.lastError)
    runCatching {
        if (retry) {
            routeActionOutbox.retry(action.clientActionId)
        } else {
            routeActionOutbox.discard(action.clientActionId)
        }
    }.onSuccess {
        // On retry the action keeps its clientActionId in the outbox, so both lists stay
        // unchanged; on discard it is removed from both. The error is cleared in either case.
        _state.update { current ->
            current.copy(
                routeActions = if (retry) {
                    current.routeActions
                } else {
                    current.routeActions.filterNot { it.clientActionId == action.clientActionId }
                },
                visibleRouteActions = if (retry) {
                    current.visibleRouteActions
                } else {
                    current.visibleRouteActions
                        .filterNot { it.clientActionId == action.clientActionId }
                },
                feedback =
                    if (retry) {
                        "Ponawiam potwierdzenie z tym samym identyfikatorem operacji."
                    } else {
                        current.feedback
                    },
                error = null
            )
        }
        if (!retry) {
            // Any action type other than Start reopens the finish screen.
            if (action.action == RouteActionType.Start) openStartRoute() else openFinishRoute()
        }
    }.onFailure { error -> _state.update { current -> current.withApiError(error) } }
}
