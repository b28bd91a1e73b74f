/*
 * Renders the attached-photos section of a screen. The public ColumnScope entry point measures the
 * available width and either shows an empty-attachments card or passes that width and every
 * callback to a private body. The body picks its spacing from the width, prints a header with the
 * attachment count and lays the items out two per row. Each item is drawn as a preparing,
 * uploading or server-photo tile. Tiles do not delete anything themselves: they write a
 * PhotoDeleteTarget into the shared MutableState and leave the follow-up to whoever observes it.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Content of a BoxWithConstraints; the box's maxWidth sizes its spacing.
 */
@Composable
private fun PhotoGridBoxContent(
    maxWidth: Dp,
    visibleAttachmentCount: Int,
    items: List<PhotoGridItem>,
    imageAuthHeader: String?,
    deletingPhotoIds: Set<String>,
    onPhoto: (RoutePhotoDto) -> Unit,
    readOnly: Boolean,
    onRetryUpload: (PhotoUploadEntity) -> Unit,
    pendingDelete: MutableState<PhotoDeleteTarget?>
) {
        // Widths under 340dp switch to tighter spacing. For example, maxWidth 320dp gives 12dp
        // outer padding and an 8dp gap between tiles, while 400dp gives 20dp and 12dp.
        val compact = maxWidth < 340.dp
        val outerPadding = if (compact) 12.dp else 20.dp
        val tileGap = if (compact) 8.dp else 12.dp
        val columns = 2
        Column(
            modifier = Modifier.padding(outerPadding),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The count comes from visibleAttachmentCount, not items.size, so the header can show
            // a number that differs from the tiles drawn below it.
            Text(
                "Załączone zdjęcia ($visibleAttachmentCount)",
                color = TppTheme.colors.muted,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold
            )
            // This branch is reached only when the caller's count is non-zero but the list is
            // empty, so the header still shows above the empty state.
            if (items.isEmpty()) {
                EmptyPhotoState()
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(tileGap)) {
                    // Two tiles per row; a lone tile in the last row is padded with a spacer.
                    val pairedRows = inlinePhotoGridRows(items.size)
                    // subList needs rowIndex * 2 to be no greater than items.size, so the row
                    // count must stay within that. With 5 items, row 2 takes subList(4, 5), a
                    // single tile.
                    repeat(pairedRows) { rowIndex ->
                        val rowItems = items.subList(rowIndex * columns, minOf((rowIndex + 1) * columns, items.size))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(tileGap),
                            verticalAlignment = Alignment.Top
                        ) {
                            rowItems.forEach { item ->
                                when (item) {
                                    is PhotoGridItem.Preparing -> PreparingPhotoTile(
                                        preparation = item.preparation,
                                        modifier = Modifier.weight(1f)
                                    )
                                    is PhotoGridItem.Upload -> {
                                        // Falls back to clientRequestId when serverPhotoId is
                                        // null, so deletingPhotoIds must hold whichever of the two
                                        // ids is set for the upload.
                                        val targetId = item.upload.serverPhotoId ?: item.upload.clientRequestId
                                        // Opening calls onPhoto only when localUploadPreviewPhoto
                                        // returns a non-null photo. Otherwise the tap does
                                        // nothing.
                                        PendingPhotoTile(
                                            photo = item.upload,
                                            deleting = targetId in deletingPhotoIds,
                                            onOpen = { upload -> localUploadPreviewPhoto(upload)?.let(onPhoto) },
                                            onDelete = { pendingDelete.value = PhotoDeleteTarget.Upload(it) },
                                            onRetry = onRetryUpload,
                                            readOnly = readOnly,
                                            modifier = Modifier.weight(1f)
                                        )
                                    }
                                    is PhotoGridItem.Server -> PhotoTile(
                                        photo = item.photo,
                                        imageAuthHeader = imageAuthHeader,
                                        deleting = item.photo.id in deletingPhotoIds,
                                        onOpen = onPhoto,
                                        onDelete = { pendingDelete.value = PhotoDeleteTarget.Server(it) },
                                        readOnly = readOnly,
                                        modifier = Modifier.weight(1f)
                                    )
                                }
                            }
                            // Without this weighted spacer, a lone tile's weight(1f) would take
                            // the whole row. With it, the tile keeps the same half width as the
                            // paired tiles above.
                            if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }

/**
 * The ColumnScope receiver means this can only be called inside a Column, and all state and
 * callbacks are passed straight through to PhotoGridBoxContent.
 */
@Composable
internal fun ColumnScope.PhotoGridContent(
    visibleAttachmentCount: Int,
    items: List<PhotoGridItem>,
    imageAuthHeader: String?,
    deletingPhotoIds: Set<String>,
    onPhoto: (RoutePhotoDto) -> Unit,
    readOnly: Boolean,
    onRetryUpload: (PhotoUploadEntity) -> Unit,
    pendingDeleteState: MutableState<PhotoDeleteTarget?>,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // One third of the width after 16dp is taken off. This value is used only to size the
        // empty card.
        val photoWidth = (maxWidth - 16.dp) / 3
        if (visibleAttachmentCount == 0) {
            // The width is photoWidth / 3 with a floor of 140dp. At maxWidth 376dp, photoWidth is
            // 120dp, a third of that is 40dp, and the floor raises it to 140dp. The floor stops
            // applying only once maxWidth exceeds 1276dp.
            EmptyAttachmentsCard(
                modifier = Modifier.width((photoWidth / 3).coerceAtLeast(140.dp)),
            )
        } else {
            // Reached when visibleAttachmentCount is non-zero, even if items is empty. The box's
            // maxWidth is passed along to pick the spacing.
            PhotoGridBoxContent(
                maxWidth = maxWidth,
                visibleAttachmentCount = visibleAttachmentCount,
                items = items,
                imageAuthHeader = imageAuthHeader,
                deletingPhotoIds = deletingPhotoIds,
                onPhoto = onPhoto,
                readOnly = readOnly,
                onRetryUpload = onRetryUpload,
                pendingDelete = pendingDeleteState,
            )
        }
    }
}
