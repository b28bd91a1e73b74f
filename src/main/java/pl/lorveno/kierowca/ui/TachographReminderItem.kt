package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class TachographReminderItem(
    private val state: DriverUiState,
    private val showTachographConfirmation: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Download only raises the confirmation flag and submits nothing itself; the card's busy
        // state comes from tachographReminderSubmitting.
        TachographReminderCard(
            reminder = state.tachographReminder,
            submitting = state.tachographReminderSubmitting,
            onDownload = { showTachographConfirmation.value = true },
        )
    }
}
