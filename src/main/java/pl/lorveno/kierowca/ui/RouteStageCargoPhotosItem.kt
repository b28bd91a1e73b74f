package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity

/**
 * Photos and preparations are passed through unchanged. Only the uploads are filtered.
 */
internal class RouteStageCargoPhotosItem(
    private val cargoStagePhotos: List<RoutePhotoDto>,
    private val stageUploads: List<PhotoUploadEntity>,
    private val cargoStagePreparations: List<PreparingPhotoUpload>,
    private val state: DriverUiState,
    private val onPhoto: (RoutePhotoDto) -> Unit,
    private val onDeletePhoto: (RoutePhotoDto) -> Unit,
    private val onDeleteUpload: (PhotoUploadEntity) -> Unit,
    private val onRetryUpload: (PhotoUploadEntity) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
                        // A blank workflowDocumentId counts the same as null, so an upload with an
                        // empty id still shows here.
                        PhotoGrid(
                            photos = cargoStagePhotos,
                            // Only uploads that are not attached to a workflow document
                            uploads = stageUploads.filter { it.workflowDocumentId.isNullOrBlank() },
                            preparingUploads = cargoStagePreparations,
                            deletingPhotoIds = state.deletingPhotoIds,
                            authHeader = state.imageAuthHeader,
                            onPhoto = onPhoto,
                            onDeletePhoto = onDeletePhoto,
                            onDeleteUpload = onDeleteUpload,
                            onRetryUpload = onRetryUpload,
                        )
    }
}
