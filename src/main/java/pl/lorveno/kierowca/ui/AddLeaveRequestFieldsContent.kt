/*
 * Builds the leave-request form for one selected type inside a column, choosing for each required
 * field between option buttons, a clickable date card or a text field. Shown values are read from
 * state.leaveRequestDetails and every edit goes out through onDetail keyed by field name, so the
 * caller keeps the state and must feed changes back for the form to update. Date cards only write
 * the field name into dateFieldToPick. After the fields come a note box and notices taken from the
 * selected type.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.lorveno.kierowca.data.model.LeaveRequestTypeDto
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
internal fun ColumnScope.AddLeaveRequestFieldsContent(
	selectedType: LeaveRequestTypeDto,
	state: DriverUiState,
	onNote: (String) -> Unit,
	onDetail: (String, String) -> Unit,
	dateFieldToPick: MutableState<String?>
) {
	// settlementMode is dropped here, so it never gets an input in this section even when the type
	// lists it as required.
	val fields = selectedType.requiredFields.filter { field -> field != "settlementMode" }
	for (field in fields) {
		// A field with no fieldOptions entry yields an empty map, which sends it to the date or
		// text branch below.
		val options = selectedType.fieldOptions[field].orEmpty()
		Text(DriverLeaveRequestUiRules.fieldLabel(field), fontWeight = FontWeight.SemiBold, color = TppTheme.colors.ink)
		if (options.isNotEmpty()) {
			for (option: Map.Entry<String, String> in options) {
				// An option counts as selected when the stored detail equals its key; the key, not
				// the shown value, is what onDetail receives.
				val selected = state.leaveRequestDetails[field] == option.key
				OutlinedButton(
					onClick = { onDetail(field, option.key) },
					modifier = Modifier.fillMaxWidth(),
					shape = MaterialTheme.shapes.medium,
					colors = ButtonDefaults.outlinedButtonColors(
						containerColor = if (selected) {
							TppTheme.colors.successContainer
						} else {
							Color.White
						},
						contentColor = TppTheme.colors.ink
					),
					border = BorderStroke(1.dp, if (selected) TppTheme.colors.forest else TppTheme.colors.outline)
				) { optionLabelContent(option.value, selected) }
			}
		} else if (field.endsWith("Date") || field.endsWith("At")) {
			// Date-like fields open the date picker for this field
			Card(
				modifier = Modifier.fillMaxWidth().clickable { dateFieldToPick.value = field },
				shape = MaterialTheme.shapes.medium,
				colors = CardDefaults.cardColors(containerColor = Color.White),
				border = BorderStroke(1.dp, TppTheme.colors.outline)
			) { dateCardContent(field, state) }
		} else {
			// The text goes to onDetail as typed; only eligibleHospitalDays and partNumber get a
			// numeric keyboard, which limits the keyboard but not the stored string.
			OutlinedTextField(
				value = state.leaveRequestDetails[field].orEmpty(),
				onValueChange = { onDetail(field, it) },
				modifier = Modifier.fillMaxWidth(),
				label = { fieldLabelContent(field) },
				supportingText = DriverLeaveRequestUiRules.fieldHint(field)?.let { hint -> @Composable { fieldHintContent(hint) } },
				keyboardOptions = KeyboardOptions(keyboardType = if (field in setOf(
						"eligibleHospitalDays",
						"partNumber"
					)
				) KeyboardType.Number else KeyboardType.Text),
				shape = MaterialTheme.shapes.medium
			)
		}
	}
	// The note is always shown and is held in leaveRequestNote, apart from the details map.
	LeaveTextField(
		label = "Wiadomość do osoby rozpatrującej (opcjonalnie)",
		value = state.leaveRequestNote,
		onChange = onNote,
		minLines = 3
	)
	// The documents notice appears only for a non-empty list; with two documents the text ends
	// like "label1, label2." with each label from documentLabel.
	if (selectedType.requiredDocuments.isNotEmpty()) {
		Row(
			modifier = Modifier.fillMaxWidth().background(TppTheme.colors.warningContainer, RoundedCornerShape(6.dp))
				.padding(11.dp),
			horizontalArrangement = Arrangement.spacedBy(9.dp),
			verticalAlignment = Alignment.Top
		) {
			Icon(
				Icons.Outlined.Description,
				contentDescription = null,
				tint = Color(0xFF7A5A00)
			)
			Text(
				"Po wysłaniu poprosimy Cię o dodanie: " + selectedType.requiredDocuments.joinToString(separator = ", ") { DriverLeaveRequestUiRules.documentLabel(it) } + ".",
				modifier = Modifier.weight(1f),
				color = Color(0xFF7A5A00),
				fontSize = 13.sp
			)
		}
	}
	Text(
		text = DriverLeaveRequestUiRules.decisionExplanation(selectedType),
		color = TppTheme.colors.muted,
		fontSize = 13.sp
	)
	// The settlement line is skipped when the label is null or blank.
	selectedType.financialTreatmentLabel?.takeIf { it.isNotBlank() }?.let { label ->
		Text("Rozliczenie: " + label, color = TppTheme.colors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
	}
	// The entitlement notice appears only when annualEntitlementImpact maps to a non-null text.
	DriverLeaveRequestUiRules.annualEntitlementImpact(selectedType.annualEntitlementImpact)?.let { impact ->
		Text(impact, color = Color(0xFF7A5A00), fontSize = 13.sp)
	}
	// Any non-empty requiresHrVerification value shows the same fixed HR notice, whatever its
	// contents.
	if (selectedType.requiresHrVerification.isNotEmpty()) {
		Text(
			"Kadry sprawdzą indywidualne warunki i dokumenty przed zatwierdzeniem. Nie musisz samodzielnie obliczać limitu ani kwoty.",
			color = Color(0xFF7A5A00),
			fontSize = 13.sp
		)
	}
}
