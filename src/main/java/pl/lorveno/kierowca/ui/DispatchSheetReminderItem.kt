/*
 * Shows the dispatch-sheet reminder card and starts a photo capture from its button. The
 * LazyItemScope wrapper takes the reminder and the upload list from DriverUiState and builds the
 * click handler. The plain composable only renders the card and passes that handler to the button.
 * A click creates a camera URI and stores it in the shared cameraUri state. It then either
 * prepares metadata and opens the camera, or asks for the missing permissions.
 * shouldShowDispatchSheetReminderCard decides whether the card appears.
 */
package pl.lorveno.kierowca.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import pl.lorveno.kierowca.data.model.DispatchSheetReminderDto
import pl.lorveno.kierowca.data.upload.DispatchSheetUploadEntity
import pl.lorveno.kierowca.data.upload.PhotoUploadStatus
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
internal fun LazyItemScope.DispatchSheetReminderCard(
    state: DriverUiState,
    context: Context,
    prepareCameraMetadata: () -> Job,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    cameraUri: MutableState<Uri?>,
) {
    // The keys are the outside values the handler reads, so a new state or launcher rebuilds it
    // and the check below sees the current requirePreciseLocationForPhotos. cameraUri is not a key
    // because the same holder is written each time.
    val onClick = remember(context, state, prepareCameraMetadata, cameraLauncher, cameraPermissionLauncher) {
        {
            // Each click makes a new URI and writes it to cameraUri before branching, so the
            // holder names this click's target even when only the permission dialog opens.
            val uri = createCameraUri(context)
            cameraUri.value = uri
            // Missing permissions are requested first; otherwise the camera opens right away.
            val missingPermissions = cameraCapturePermissions(context, state.requirePreciseLocationForPhotos)
            if (missingPermissions.isEmpty()) {
                // The returned Job is not joined, so the camera launches at once while that work
                // may still be running.
                prepareCameraMetadata()
                cameraLauncher.launch(uri)
            } else {
                cameraPermissionLauncher.launch(missingPermissions)
            }
        }
    }
    DispatchSheetReminderCard(state.dispatchSheetReminder, state.dispatchSheetUploads, onClick)
}

/**
 * Why the sheet is due, the state of the newest queued photo of the day (or that one is already on
 * the server) and the camera button. The button rests while a photo is on its way, and replaces
 * the server's photo once one is there.
 */
@Composable
internal fun DispatchSheetReminderCard(
    reminder: DispatchSheetReminderDto?,
    uploads: List<DispatchSheetUploadEntity>,
    onClick: () -> Unit,
) {
    // Newest upload by creation time. It is null when the list is empty, and when times are equal
    // the first in list order wins.
    val latest = uploads.maxByOrNull { it.createdAtEpochMillis }
    // Checks every upload, not just the newest, so an older photo still Pending, Uploading or
    // Verifying keeps the button off.
    val hasQueuedUpload = uploads.any {
        it.statusType == PhotoUploadStatus.Pending ||
            it.statusType == PhotoUploadStatus.Uploading ||
            it.statusType == PhotoUploadStatus.Verifying
    }
    // A null reminder or an unknown reason falls through to the last, generic message.
    val message = when (reminder?.reason) {
        "requested_by_office" -> "Biuro prosi o zdjęcie karty spedycyjnej."
        "last_working_day" -> "Ostatni dzień roboczy miesiąca: wyślij zdjęcie karty spedycyjnej."
        "friday" -> "Piątek: wyślij zdjęcie karty spedycyjnej."
        else -> "Wyślij zdjęcie karty spedycyjnej."
    }
    val uploadState = when {
        // A local upload takes priority over the server's photo. Only the first non-blank line of
        // lastError is shown: a blank line followed by "Timeout" and a stack trace gives "<label>:
        // Timeout". A null or all-blank error leaves just the label.
        latest != null -> latest.lastError?.lineSequence()?.firstOrNull { it.isNotBlank() }
            ?.let { "${latest.statusType.label}: $it" } ?: latest.statusType.label
        reminder?.photo != null -> "Zdjęcie karty wysłane."
        else -> null
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = TppTheme.colors.card),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Karta spedycyjna", color = TppTheme.colors.ink, fontWeight = FontWeight.Bold)
            Text(message, color = TppTheme.colors.ink)
            uploadState?.let { Text(it, color = TppTheme.colors.muted) }
            Button(
                onClick = onClick,
                enabled = reminder?.canUpload == true && !hasQueuedUpload,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                colors = ButtonDefaults.buttonColors(containerColor = TppTheme.colors.forest),
            ) {
                DispatchSheetButtonContent(
                    hasQueuedUpload = hasQueuedUpload,
                    actionLabel = if (reminder?.photo != null) "Wymień zdjęcie karty" else "Zrób zdjęcie karty",
                )
            }
        }
    }
}

/**
 * Shown on the days the server wants a sheet, and after one was sent that day.
 */
internal fun shouldShowDispatchSheetReminderCard(reminder: DispatchSheetReminderDto?): Boolean =
    reminder != null && reminder.enabled && reminder.status != "not_required"
