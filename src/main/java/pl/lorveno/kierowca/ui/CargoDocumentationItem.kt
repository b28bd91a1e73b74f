/*
 * Adds one lazy-list item for the route's cargo photos. It combines photos from the route, pending
 * uploads and photo deletions in progress from UI state, and the loading and unloading weight
 * flags from the projection.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyListScope
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity

internal fun LazyListScope.routePhotosItem(
    route: DriverRouteDto,
    state: DriverUiState,
    projection: ProjectedDriverRoute,
    onPhoto: (RoutePhotoDto) -> Unit,
    onDeletePhoto: (RoutePhotoDto) -> Unit,
    onDeleteUpload: (PhotoUploadEntity) -> Unit,
    onRetryUpload: (PhotoUploadEntity) -> Unit
) {
    // The whole section sits in a single item. All four callbacks pass through unchanged, so the
    // caller handles photo and upload actions.
    item {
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
