package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity

@Composable
internal fun ColumnScope.PhotoGridContent(
    visibleAttachmentCount: Int,
    items: List<PhotoGridItem>,
    imageAuthHeader: String,
    deletingPhotoIds: Set<String>,
    onPhoto: (RoutePhotoDto) -> Unit,
    readOnly: Boolean,
    onRetryUpload: (PhotoUploadEntity) -> Unit,
    pendingDeleteState: MutableState<PhotoDeleteTarget?>,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Three columns share the width after 16.dp of spacing, so 360.dp gives (360 - 16) / 3 ≈
        // 114.7.dp per photo.
        val photoWidth = (maxWidth - 16.dp) / 3
        if (visibleAttachmentCount == 0) {
            // A third of that is about 38.dp, so the 140.dp floor sets the card width on typical
            // screens.
            EmptyAttachmentsCard(
                modifier = Modifier.width((photoWidth / 3).coerceAtLeast(140.dp)),
            )
        } else {
            // Receives the full maxWidth rather than photoWidth.
            PhotoGridBoxContent(
                maxWidth = maxWidth,
                items = items,
                imageAuthHeader = imageAuthHeader,
                deletingPhotoIds = deletingPhotoIds,
                onPhoto = onPhoto,
                readOnly = readOnly,
                onRetryUpload = onRetryUpload,
                pendingDeleteState = pendingDeleteState,
            )
        }
    }
}
