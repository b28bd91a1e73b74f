/*
 * Renders a request's submitted field values as a card of label/value lines inside a lazy list.
 * DriverLeaveRequestUiRules.fieldLabel turns each pair's key into its label. The value is looked
 * up in the request rule's per-field option map and falls back to the raw value. Lines appear in
 * list order.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
fun LazyItemScope.LeaveRequestSubmittedDetailsItem(
    submittedDetails: List<Pair<String, String>>,
    request: DriverLeaveRequestDto,
) {
    Card(
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = TppTheme.colors.card),
        border = BorderStroke(1.dp, TppTheme.colors.outline),
    ) {
        // 14 dp inner padding and 10 dp gaps between lines; an empty list still leaves an empty
        // padded card.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            submittedDetails.forEach { (key, value) ->
                // Prefer the rule's option label over the raw stored value
                val displayValue =
                    request.rule?.rule
                        ?.fieldOptions
                        ?.get(key)
                        ?.get(value) ?: value
                DetailLine(
                    label = DriverLeaveRequestUiRules.fieldLabel(key),
                    value = displayValue,
                )
            }
        }
    }
}
