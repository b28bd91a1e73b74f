/*
 * Forwards a gallery pick to the upload callback tagged "gallery", with default metadata, and a
 * null target sends null step and document ids.
 */
package pl.lorveno.kierowca.ui

import android.net.Uri
import pl.lorveno.kierowca.data.PhotoUploadMetadata

internal suspend fun routeStagePickerUpload(
    onUpload: suspend (Uri, String, PhotoUploadMetadata, String?, String?) -> Unit,
    uri: Uri,
    attachmentTarget: RouteWorkflowAttachmentTarget?
) {
    onUpload(uri, "gallery", PhotoUploadMetadata(), attachmentTarget?.stepId, attachmentTarget?.documentId)
}
