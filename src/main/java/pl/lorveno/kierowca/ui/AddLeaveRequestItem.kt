/*
 * Shows the first step of a leave-request form inside a lazy list, either as clickable cards of
 * leave types grouped by category or, when availableTypes is empty, as a red message. A card
 * counts as selected when its value equals state.leaveRequestType. A tap only reports that value
 * through onType, so the caller must update the state for the highlight to move.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.lorveno.kierowca.data.model.LeaveRequestTypeDto
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * As a LazyItemScope extension this can only be called from a lazy list item block.
 */
@Composable
internal fun LazyItemScope.AddLeaveRequestScreenTypes(
    availableTypes: List<LeaveRequestTypeDto>,
    state: DriverUiState,
    onType: (String) -> Unit
) = GuidedStepCard("1", "Co chcesz zgłosić?") {
    if (availableTypes.isEmpty()) Text("Nie udało się pobrać rodzajów wniosków. Wróć do listy i odśwież ekran.", color = Color(0xFFB91C1C))
    // Types are listed per category, each group headed by its label.
    else availableTypes.groupBy { it.category }.forEach { (cat, items) ->
        Text(DriverLeaveRequestUiRules.categoryLabel(cat), color = TppTheme.colors.muted, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        // Categories appear in the order they first occur in availableTypes, and items keep their
        // list order, because groupBy preserves encounter order.
        items.forEach { item ->
            val selected = item.value == state.leaveRequestType
            // Any card whose value matches is highlighted with a success fill and a forest border,
            // so duplicate values would all show as selected.
            Card(Modifier.fillMaxWidth().clickable { onType(item.value) }, shape = MaterialTheme.shapes.medium, colors = CardDefaults.cardColors(containerColor = if (selected) TppTheme.colors.successContainer else Color.White), border = BorderStroke(1.dp, if (selected) TppTheme.colors.forest else TppTheme.colors.outline)) {
                LeaveRequestCardContent(item = item, selected = selected)
            }
        }
    }
}
