/*
 * Renders the route list heading. It shows the title built from the selected date and a date chip
 * that opens the route date picker by setting the shared showRouteDatePicker flag to true.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
internal fun LazyItemScope.RoutesScreenHeader(
    compactWidth: Boolean,
    state: DriverUiState,
    showRouteDatePicker: MutableState<Boolean>,
) {
    // On wide screens the title and chip share one row at opposite ends, with the larger headline.
    // On compact widths they stack with a smaller headline, so a long title does not crowd the
    // chip.
    if (!compactWidth) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(
                text = routeListTitle(state.selectedDate),
                style = MaterialTheme.typography.headlineLarge,
                color = TppTheme.colors.ink,
                fontWeight = FontWeight.Bold,
            )
            // Only sets the flag; nothing here sets it back to false.
            DateChip(state.selectedDate) { showRouteDatePicker.value = true }
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = routeListTitle(state.selectedDate),
                style = MaterialTheme.typography.headlineMedium,
                color = TppTheme.colors.ink,
                fontWeight = FontWeight.Bold,
            )
            DateChip(state.selectedDate) { showRouteDatePicker.value = true }
        }
    }
}
