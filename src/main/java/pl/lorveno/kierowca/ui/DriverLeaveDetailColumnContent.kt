/*
 * Builds the body of one leave request's detail card as a padded column. It shows a header row
 * with the request type and a status pill, then label/value lines for dates, duration, effect on
 * annual leave, settlement method, timestamps and messages, and then conditional notices. Nullable
 * fields add their line only when present, and free-text fields only when they are also non-blank.
 * The cancel button only flips the shared showCancelConfirmation flag, so the actual confirmation
 * and cancellation happen wherever that state is observed.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Renders one leave request's details. Its only write is setting showCancelConfirmation to true;
 * it never resets the flag. Declared on ColumnScope, so it can only be called from within a
 * Column's content.
 */
@Composable
internal fun ColumnScope.LeaveRequestDetailCardContent(
    request: DriverLeaveRequestDto,
    state: DriverUiState,
    showCancelConfirmation: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the title the width left over after the pill is measured, so a long
            // request type wraps instead of pushing the status pill out of the row.
            Text(
                DriverLeaveRequestUiRules.requestType(request),
                modifier = Modifier.weight(1f),
                color = TppTheme.colors.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            LeaveStatusPill(request.status)
        }
        DetailLine("Wybrany termin", leaveDateRange(request.dateFrom, request.dateTo))
        // The duration line is omitted entirely when requestedQuantity is null. When leaveSummary
        // or its dailyNormMinutes is missing, formatting falls back to 480 minutes (eight hours)
        // as the daily norm.
        request.requestedQuantity?.let {
            DetailLine(
                "Czas nieobecności",
                DriverLeaveRequestUiRules.formatQuantity(
                    it,
                    DriverLeaveRequestUiRules.requestQuantityUnit(request),
                    state.leaveSummary?.dailyNormMinutes ?: 480
                )
            )
        }
        DetailLine(
            "Wpływ na urlop wypoczynkowy",
            if (request.affectsAnnualLeaveBalance) "Pomniejsza odpowiednią pulę urlopu" else "Nie pomniejsza puli urlopu wypoczynkowego"
        )
        request.financialTreatmentLabel?.takeIf { it.isNotBlank() }?.let {
            DetailLine("Sposób rozliczenia", it)
        }
        // This line is shown only when the rules object maps the impact value to a non-null text.
        DriverLeaveRequestUiRules.annualEntitlementImpact(request.annualEntitlementImpact)?.let {
            Text(
                it,
                color = Color(0xFF7A5A00),
                fontSize = 13.sp
            )
        }
        // This notice and the impact text above use the same amber color, so they read as one kind
        // of warning.
        if (request.requiresLegalVerification) {
            Text(
                "Kadry sprawdzą wymagane warunki i dokumenty przed ostatecznym rozliczeniem.",
                color = Color(0xFF7A5A00),
                fontSize = 13.sp
            )
        }
        // Unlike decidedAt below, a missing submission time still shows its line, with "-" as the
        // value.
        val sentAt = request.submittedAt
        DetailLine("Wysłano", sentAt?.let { shortDateTime(it) } ?: "-")
        request.decidedAt?.let {
            DetailLine("Decyzję zapisano", shortDateTime(it))
        }
        request.note?.takeIf { it.isNotBlank() }?.let {
            DetailLine("Twoja wiadomość", it)
        }
        request.decisionComment?.takeIf { it.isNotBlank() }?.let {
            DetailLine("Odpowiedź", it)
        }
        // The warning box is drawn as a background and then a border with the same 6 dp rounded
        // shape; padding is applied last, so it insets the content inside the outline.
        if (request.balanceConfigurationRequired) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TppTheme.colors.warningContainer, RoundedCornerShape(6.dp))
                    .border(1.dp, TppTheme.colors.warningOutline, RoundedCornerShape(6.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Icon(Icons.Outlined.Info, null, tint = Color(0xFF7A5A00))
                Text(
                    "Kadry muszą potwierdzić Twoje saldo i grafik. Dopiero wtedy wniosek będzie mógł zostać zaakceptowany.",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF7A5A00)
                )
            }
        }
        // A null dateFrom is passed as an empty string, so canCancel always receives a non-null
        // date.
        if (DriverLeaveRequestUiRules.canCancel(request.status, request.dateFrom.orEmpty())) {
            // The button is still shown while offline, but it is disabled, so the confirmation
            // flag cannot be set without a connection.
            Button(
                onClick = { showCancelConfirmation.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = state.isOnline,
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFB45309)
                )
            ) {
                DriverLeaveCancelButtonContent(request)
            }
        }
    }
}
