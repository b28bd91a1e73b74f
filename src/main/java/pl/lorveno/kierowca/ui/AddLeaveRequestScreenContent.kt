/*
 * Renders the leave-request form as one scrolling list: header, summary, type picker, period step,
 * a details card once a type is chosen, a forecast card once a forecast exists, and a bottom
 * action button. All displayed data comes from DriverUiState and selectedType, and every edit goes
 * back through the callbacks, so the caller owns and updates the state. The button works in two
 * phases: first it calls onForecast, then, once state.leaveForecast is set, it sets
 * showSubmitConfirmation to true. dateFieldToPick and showSubmitConfirmation are MutableState
 * objects shared with the caller.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.model.LeaveRequestTypeDto
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
internal fun AddLeaveRequestScreenContent(
    padding: PaddingValues,
    state: DriverUiState,
    availableTypes: List<LeaveRequestTypeDto>,
    onType: (String) -> Unit,
    onChangePeriod: () -> Unit,
    selectedType: LeaveRequestTypeDto?,
    onMode: (String) -> Unit,
    onHours: (String) -> Unit,
    onDetail: (String, String) -> Unit,
    onNote: (String) -> Unit,
    onForecast: () -> Unit,
    dateFieldToPick: MutableState<String?>,
    showSubmitConfirmation: MutableState<Boolean>,
) {
    // Items are spaced 16.dp apart, inside a 20.dp content padding on top of the outer padding.
    LazyColumn(modifier = Modifier
        .fillMaxSize()
        .padding(padding), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            AddLeaveRequestScreenHeader(state)
        }
        item {
            AddLeaveRequestScreenSummary(state)
        }
        item {
            DriverSectionTitle("Co, kiedy i skąd potrzebujesz")
        }
        item {
            AddLeaveRequestScreenTypes(availableTypes, state, onType)
        }
        item {
            AddLeaveRequestScreenPeriod(state, onChangePeriod, selectedType, onHours, onMode)
        }
        // The third step card only appears once a type is selected, because the fields depend on
        // that type.
        if (selectedType != null) {
            item {
                GuidedStepCard("3", "Uzupełnij i sprawdź") {
                    AddLeaveRequestFieldsContent(selectedType, state, onNote, onDetail, dateFieldToPick)
                }
            }
        }
        // The forecast card is added only when a forecast is present.
        state.leaveForecast?.let { forecast ->
            item {
                LeaveForecastCard(state, forecast)
            }
        }
        item {
            // Without a forecast the button asks for one; with a forecast it opens the submit confirmation.
            val onClick = if (state.leaveForecast == null) {
                onForecast
            } else {
                // remember keeps the same lambda across recompositions of this branch.
                remember { { showSubmitConfirmation.value = true } }
            }
            // With no forecast, the elvis yields true, so balance does not block the first phase.
            // A forecast with sufficientBalance = false disables the button, so that request
            // cannot be sent.
            val enabled = state.isOnline && !state.leaveForecastLoading && selectedType != null &&
                (state.leaveForecast?.sufficientBalance ?: true)
            val colors = ButtonDefaults.buttonColors(containerColor = TppTheme.colors.forest)
            Button(onClick = onClick, modifier = Modifier
                .fillMaxWidth()
                .height(58.dp), enabled = enabled, shape = MaterialTheme.shapes.medium, colors = colors) {
                // The spinner is placed before the label, with a 9.dp gap.
                if (state.leaveForecastLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White)
                    Spacer(modifier = Modifier.width(9.dp))
                }
                // Loading is checked first, so "Sprawdzam…" shows even if an earlier forecast is
                // still in state.
                Text(if (state.leaveForecastLoading) {
                    "Sprawdzam…"
                } else if (state.leaveForecast == null) {
                    "Sprawdź wniosek"
                } else {
                    "Wyślij wniosek"
                }, fontWeight = FontWeight.Bold)
            }
        }
    }
}
