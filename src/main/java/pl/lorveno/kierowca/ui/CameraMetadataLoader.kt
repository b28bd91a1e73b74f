package pl.lorveno.kierowca.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import pl.lorveno.kierowca.data.PhotoUploadMetadata

internal suspend fun loadCameraMetadata(
    context: Context,
    generation: Long,
    generationState: MutableState<Long>,
    metadataState: MutableState<PhotoUploadMetadata>,
) {
    // Only the first field is reset; the rest keeps the values read for the camera photo.
    val metadata = cameraPhotoMetadata(context).copy(null)
    // The generation may have changed while this call was suspended; a stale result is dropped
    // instead of overwriting newer metadata.
    if (generationState.value != generation) return
    metadataState.value = metadata
}
