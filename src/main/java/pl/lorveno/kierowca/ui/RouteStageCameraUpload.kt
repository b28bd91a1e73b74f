/*
 * Hands a camera capture to the shared upload callback, tagged with the source "camera" and the
 * stage's step and document ids.
 */
package pl.lorveno.kierowca.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.time.Instant
import pl.lorveno.kierowca.data.PhotoUploadMetadata

internal suspend fun routeStageCameraUpload(
    onUpload: suspend (Uri, String, PhotoUploadMetadata, String?, String?) -> Unit,
    capturedUri: Uri,
    attachmentTarget: RouteWorkflowAttachmentTarget?,
    singlePhotoLocationMetadata: MutableState<PhotoUploadMetadata>
) {
    // Stamps the current time onto the previously prepared location metadata.
    val metadata: PhotoUploadMetadata =
        singlePhotoLocationMetadata.value.copy(Instant.now().toString())
    // A null attachmentTarget sends both ids as null, and the timestamp comes from Instant.now()
    // as ISO-8601 UTC text.
    onUpload(
        capturedUri,
        "camera",
        metadata,
        attachmentTarget?.stepId,
        attachmentTarget?.documentId
    )
}
