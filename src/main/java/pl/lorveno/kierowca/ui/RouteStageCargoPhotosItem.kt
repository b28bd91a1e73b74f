/*
 * Shows a route stage's photo grid, combining uploaded photos, queued uploads and photos still
 * being prepared. Each photo, delete and retry callback goes to PhotoGrid unchanged, while
 * deleting ids and the image auth header come from the driver UI state.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity

@Composable
internal fun RouteStagePhotoGridItem(
    cargoStagePhotos: List<RoutePhotoDto>,
    stageUploads: List<PhotoUploadEntity>,
    cargoStagePreparations: List<PreparingPhotoUpload>,
    state: DriverUiState,
    onPhoto: (RoutePhotoDto) -> Unit,
    onDeletePhoto: (RoutePhotoDto) -> Unit,
    onDeleteUpload: (PhotoUploadEntity) -> Unit,
    onRetryUpload: (PhotoUploadEntity) -> Unit,
) {
                        // Because the filter uses isNullOrBlank, an upload whose document id is
                        // empty or only whitespace is shown here, just like one with no id.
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
