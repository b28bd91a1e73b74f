/*
 * Shows the tachograph reminder card and sends its button to a confirmation step. The
 * LazyItemScope wrapper reads the reminder and the submitting flag from DriverUiState. A button
 * press only sets showTachographConfirmation to true, so the card itself sends nothing.
 * shouldShowTachographReminderCard decides whether the card is placed at all: the reminder must be
 * enabled and visible and have at least one task.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.model.TachographReminderDto
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
internal fun LazyItemScope.TachographReminderCard(
    state: DriverUiState,
    showTachographConfirmation: MutableState<Boolean>,
) {
    TachographReminderCard(
        reminder = state.tachographReminder,
        submitting = state.tachographReminderSubmitting,
        onDownload = { showTachographConfirmation.value = true },
    )
}

/**
 * The reminder's title, message and open tasks, and the button that asks for the confirmation.
 * The button is off while a confirmation is being sent.
 */
@Composable
internal fun TachographReminderCard(
    reminder: TachographReminderDto?,
    submitting: Boolean,
    onDownload: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = TppTheme.colors.warningContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no reminder or no title, the heading falls back to a fixed text, and a null
            // message shows no line.
            Text(reminder?.title ?: "Tachograf", color = TppTheme.colors.ink, fontWeight = FontWeight.Bold)
            reminder?.message?.let { Text(it, color = TppTheme.colors.ink) }
            // Null tasks give no bullets; each task becomes one muted line.
            reminder?.tasks.orEmpty().forEach { task ->
                Text("• ${task.label}", color = TppTheme.colors.muted)
            }
            // Only submitting disables this button, so it stays clickable even when reminder is
            // null.
            Button(
                onClick = onDownload,
                enabled = !submitting,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                colors = ButtonDefaults.buttonColors(containerColor = TppTheme.colors.forest),
            ) {
                // Receives both submitting and the reminder to build the label.
                TachographReminderButtonContent(submitting, reminder)
            }
        }
    }
}

/**
 * Shown while the server asks for tachograph tasks; a hidden or emptied reminder shows nothing.
 */
internal fun shouldShowTachographReminderCard(reminder: TachographReminderDto?): Boolean =
    reminder != null && reminder.enabled && reminder.visible && !reminder.tasks.isNullOrEmpty()
