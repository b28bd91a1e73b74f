/*
 * Renders one leave request as a lazy-list item: a medium-shaped card with the theme's card colour
 * and a 1 dp outline. LeaveRequestDetailCardContent draws the body. The cancel-confirmation
 * MutableState is passed through unchanged, so whoever owns it sees any change the content makes.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
fun LazyItemScope.LeaveRequestDetailItem(
    request: DriverLeaveRequestDto,
    state: DriverUiState,
    showCancelConfirmation: MutableState<Boolean>,
) {
    // Matches the card styling used by LeaveRequestSubmittedDetailsItem.
    Card(
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = TppTheme.colors.card),
        border = BorderStroke(1.dp, TppTheme.colors.outline),
    ) {
        LeaveRequestDetailCardContent(
            request = request,
            state = state,
            showCancelConfirmation = showCancelConfirmation,
        )
    }
}
