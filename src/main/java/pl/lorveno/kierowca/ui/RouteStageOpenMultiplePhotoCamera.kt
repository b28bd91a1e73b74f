package pl.lorveno.kierowca.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import pl.lorveno.kierowca.data.PhotoUploadMetadata

/**
 * Replaces any earlier stored multi-photo metadata with freshly fetched values.
 */
suspend fun routeStageOpenMultiplePhotoCamera(
    context: Context,
    multiplePhotoLocationMetadata: MutableState<PhotoUploadMetadata?>
) {
    // Keeps the fetched metadata but clears its first field.
    multiplePhotoLocationMetadata.value = cameraPhotoMetadata(context).copy(null)
}
