package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity

/**
 * Photo callbacks take a RoutePhotoDto, while upload delete and retry take a PhotoUploadEntity, so
 * the two lists are handled separately.
 */
private class CargoDocumentationItem(
    private val route: DriverRouteDto,
    private val state: DriverUiState,
    private val projection: ProjectedDriverRoute,
    private val onPhoto: (RoutePhotoDto) -> Unit,
    private val onDeletePhoto: (RoutePhotoDto) -> Unit,
    private val onDeleteUpload: (PhotoUploadEntity) -> Unit,
    private val onRetryUpload: (PhotoUploadEntity) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Pending-weight flags come from the projection; uploads, deleting photo ids and the image
        // auth header come straight from state.
        CargoDocumentationSection(
            route = route,
            pendingPhotoUploads = state.photoUploads,
            deletingPhotoIds = state.deletingPhotoIds,
            imageAuthHeader = state.imageAuthHeader,
            loadingWeightPending = projection.loadingWeightPending,
            unloadingWeightPending = projection.unloadingWeightPending,
            onPhoto = onPhoto,
            onDeletePhoto = onDeletePhoto,
            onDeleteUpload = onDeleteUpload,
            onRetryUpload = onRetryUpload
        )
    }
}
