/*
 * Shows one leave request as a lazy-list card. It takes the daily norm from the loaded leave
 * summary, binds onOpen to this request as a click action, and passes both to LeaveRequestCard.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto

@Composable
internal fun LazyItemScope.LeaveRequestItemContent(
    request: DriverLeaveRequestDto,
    state: DriverUiState,
    onOpen: (String) -> Unit
) {
    // Without a loaded summary, assume an 8-hour (480 min) daily norm.
    val dailyNormMinutes = state.leaveSummary?.dailyNormMinutes ?: 480
    // Keyed on onOpen and request, so recompositions reuse the same action object until either one
    // changes.
    val openRequest = remember(onOpen, request) { RequestOpenAction(onOpen, request) }
    LeaveRequestCard(request, dailyNormMinutes, openRequest)
}
