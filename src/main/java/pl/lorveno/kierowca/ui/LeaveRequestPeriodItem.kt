/*
 * Composes the second step of a leave-request form inside a lazy list: a tappable summary of the
 * chosen calendar period, an optional row of request-mode buttons and an hours field. It keeps no
 * state of its own. Everything it shows comes from DriverUiState and the selected type, and every
 * change goes out through the callbacks, so the selection highlight and the hours field change
 * only after the caller updates the state.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.model.LeaveRequestTypeDto
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
internal fun LazyItemScope.AddLeaveRequestScreenPeriod(
    state: DriverUiState,
    onChangePeriod: () -> Unit,
    selectedType: LeaveRequestTypeDto?,
    onHours: (String) -> Unit,
    onMode: (String) -> Unit,
) {
    GuidedStepCard("2", "Kiedy ma trwać nieobecność?") {
        // The border turns forest once leaveCalendarHasSelection is true and stays outline
        // otherwise. A tap anywhere on the card only calls onChangePeriod.
        Card(
            modifier = Modifier.fillMaxWidth().clickable { onChangePeriod() },
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, if (state.leaveCalendarHasSelection) TppTheme.colors.forest else TppTheme.colors.outline),
        ) {
            CalendarSummary(state)
        }
        // Buttons appear only for two or more modes. A null type or a null mode list counts as
        // zero, so a single-mode type shows no choice.
        if ((selectedType?.requestModes?.size ?: 0) > 1) {
            Text("Czy potrzebujesz całych dni, czy tylko kilku godzin?", color = TppTheme.colors.ink, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button has weight 1f, so with three modes each takes a third of the row,
                // less the 8 dp gaps. The button equal to leaveRequestMode is filled and bordered
                // as chosen.
                selectedType?.requestModes.orEmpty().forEach { mode ->
                    val enabled = state.leaveRequestMode == mode
                    OutlinedButton(
                        onClick = { onMode(mode) }, modifier = Modifier.weight(1f),
                        shape = MaterialTheme.shapes.medium,
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = if (enabled) TppTheme.colors.successContainer else Color.White, contentColor = TppTheme.colors.ink),
                        border = BorderStroke(1.dp, if (enabled) TppTheme.colors.forest else TppTheme.colors.outline),
                    ) { ModeOptionLabel(mode) }
                }
            }
        }
        // The field depends only on leaveRequestMode being "hours", not on the buttons above being
        // shown.
        if (state.leaveRequestMode == "hours") {
            // Raw text goes to onHours unparsed. The decimal keyboard is only a hint to the input
            // method, so any value check happens in the caller.
            OutlinedTextField(
                value = state.leaveRequestHoursText,
                onValueChange = onHours,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Liczba godzin") },
                supportingText = { Text("Np. 4 lub 2.5") },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
    }
}
