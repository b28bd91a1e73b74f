/*
 * Renders one entry of the photo upload queue as a card with a thumbnail read from the local file,
 * the route number, a status or error headline, a progress bar during active transfer and optional
 * action buttons. The stored status string is parsed once into PhotoUploadStatus, and the trimmed
 * error text is derived alongside it. Both feed hasFailureDetails, which drives the error styling,
 * the info button and the details dialog. Retry eligibility is decided separately by
 * canRetryPhotoUpload, and a press hands the same entity back through onRetryUpload. The card
 * changes no upload data itself; its only own state is the dialog flag.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.data.upload.PhotoUploadStatus
import pl.lorveno.kierowca.ui.theme.TppTheme
import java.io.File

@Composable
internal fun PhotoQueueItem(
    upload: PhotoUploadEntity,
    onRetryUpload: (PhotoUploadEntity) -> Unit
) {
    // The dialog flag is remembered without a key, so it survives recompositions that bring
    // updated values for the same upload.
    var showFailureDetails by remember { mutableStateOf(false) }
    // Trimming and then dropping empty text turns null, empty and whitespace-only errors alike
    // into null. For example, "  \n " gives null, so such an upload never counts as having failure
    // details.
    val lastError = upload.lastError?.trim()?.takeIf { it.isNotEmpty() }
    val status = PhotoUploadStatus.fromStorage(upload.status)
    // Details exist only for failed uploads (retryable or permanent) that carry a non-blank error;
    // this gates the red headline, the info button and the dialog.
    val hasFailureDetails = (status == PhotoUploadStatus.FailedRetryable || status == PhotoUploadStatus.FailedPermanent) &&
        !lastError.isNullOrEmpty()

    Card(
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = TppTheme.colors.surface),
        border = BorderStroke(1.dp, photoQueueBorderColor(status)),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumbnail comes from the device path stored on the entity. Crop fills the 76 dp
            // square, and the rounded panel background shows wherever no picture is drawn.
            AsyncImage(
                model = File(upload.localPath),
                contentDescription = "Zdjęcie z kolejki",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(76.dp)
                    .background(TppTheme.colors.panel, RoundedCornerShape(6.dp))
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.weight(1f)
            ) {
                Text("Kurs #${upload.routeId}", color = TppTheme.colors.ink, fontWeight = FontWeight.Bold)
                // First non-blank error line when failure details exist, otherwise the status label
                val headline = upload.lastError
                    ?.lineSequence()
                    ?.firstOrNull { it.isNotBlank() }
                    ?.takeIf { hasFailureDetails }
                    ?: status.label
                // The headline reads the untrimmed lastError, but only when hasFailureDetails
                // holds, and that guarantees at least one non-blank line. For "\nHTTP 500\nbody"
                // it shows "HTTP 500" in the error color; in every other case it shows the status
                // label in muted color.
                Text(
                    headline,
                    color = if (hasFailureDetails) TppTheme.colors.error else TppTheme.colors.muted,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelMedium
                )
                // Only these two active states show a bar; queued, finished and failed uploads
                // show none.
                if (status == PhotoUploadStatus.Uploading || status == PhotoUploadStatus.Verifying) {
                    // The progress is passed as a lambda, so the indicator reads it when drawing,
                    // and keying remember on upload rebuilds it when a new entity value arrives.
                    // Values are clamped before scaling: 42 gives 0.42, 130 gives 1.0 and -5 gives
                    // 0.0.
                    val progress = remember(upload) {
                        { upload.progress.coerceIn(0, 100) / 100f }
                    }
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier.fillMaxWidth(),
                        color = TppTheme.colors.forest,
                        trackColor = TppTheme.colors.outline.copy(alpha = 0.4f)
                    )
                }
            }
            // The action row is laid out only when at least one of its buttons will appear. This
            // way a card with neither button adds no empty slot or spacing after the text column.
            if (hasFailureDetails || canRetryPhotoUpload(upload.status, upload.lastError)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (hasFailureDetails) {
                        IconButton(
                            onClick = { showFailureDetails = true },
                            modifier = Modifier
                                .size(40.dp)
                                .background(TppTheme.colors.surface, RoundedCornerShape(20.dp))
                                .border(1.dp, TppTheme.colors.error.copy(alpha = 0.35f), RoundedCornerShape(20.dp))
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Info,
                                contentDescription = "Pokaż szczegóły błędu wysyłki zdjęcia",
                                tint = TppTheme.colors.error,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    }
                    // Retry uses the raw stored status string and raw error text and is checked
                    // independently of hasFailureDetails, so the two buttons are decided
                    // separately.
                    if (canRetryPhotoUpload(upload.status, upload.lastError)) {
                        Button(
                            onClick = { onRetryUpload(upload) },
                            shape = MaterialTheme.shapes.small,
                            colors = ButtonDefaults.buttonColors(containerColor = TppTheme.colors.forest),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Text("Ponów")
                        }
                    }
                }
            }
        }
    }
    // Also gated on hasFailureDetails, so the dialog disappears if the upload stops being failed
    // while it is open.
    if (showFailureDetails && hasFailureDetails) {
        // Tapping outside, using back and pressing the close button all just clear the local flag.
        AlertDialog(
            onDismissRequest = { showFailureDetails = false },
            confirmButton = {
                TextButton(onClick = { showFailureDetails = false }) {
                    Text("Zamknij")
                }
            },
            title = { Text("Błąd wysyłki zdjęcia") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Kurs #${upload.routeId}", color = TppTheme.colors.muted)
                    // Unlike the one-line headline, the dialog shows the whole trimmed error with
                    // every line in monospace. Here orEmpty only satisfies the nullable type,
                    // because the gate already ensures the text exists.
                    Text(
                        text = lastError.orEmpty(),
                        color = TppTheme.colors.ink,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(TppTheme.colors.panel, RoundedCornerShape(8.dp))
                            .padding(10.dp)
                    )
                }
            },
            containerColor = TppTheme.colors.panel
        )
    }
}
