package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.data.upload.PhotoUploadStatus
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * The cargo photos still on their way (queuedPhotoUploads), each with its state and, when it
 * failed, a retry.
 */
@Composable
internal fun PhotoQueueScreen(
    state: DriverUiState,
    onBack: () -> Unit,
    onRetryUpload: (PhotoUploadEntity) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val horizontalPadding = screenHorizontalPaddingDp(maxWidth.value.toInt()).dp
        Scaffold(
            topBar = { PhotoQueueHeader(onBack) },
            containerColor = TppTheme.colors.surface,
        ) { padding ->
            PhotoQueueContent(padding, horizontalPadding, state, state.queuedPhotoUploads, onRetryUpload)
        }
    }
}

/**
 * Red for a failure, green while the photo travels or once it is saved, the plain outline while it
 * waits.
 */
@Composable
internal fun photoQueueBorderColor(status: PhotoUploadStatus): Color = when (status) {
    PhotoUploadStatus.FailedRetryable, PhotoUploadStatus.FailedPermanent -> TppTheme.colors.error
    PhotoUploadStatus.Uploading, PhotoUploadStatus.Verifying -> TppTheme.colors.forest
    PhotoUploadStatus.Confirmed -> TppTheme.colors.successOutline
    PhotoUploadStatus.Pending, PhotoUploadStatus.Cancelled -> TppTheme.colors.outline
}

/**
 * A failed upload may be sent again, unless its local file is gone: that one would fail again at
 * once (PhotoUploadWorker).
 */
internal fun canRetryPhotoUpload(status: String, lastError: String?): Boolean {
    val failed = status == PhotoUploadStatus.FailedRetryable.storageValue ||
        status == PhotoUploadStatus.FailedPermanent.storageValue
    return failed && lastError?.contains("Lokalny plik zdjęcia nie istnieje") != true
}
