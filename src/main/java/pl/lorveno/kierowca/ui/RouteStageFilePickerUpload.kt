/*
 * Forwards a file-picker document to the upload callback tagged "file", with default metadata, and
 * a null target sends null step and document ids.
 */
package pl.lorveno.kierowca.ui

import android.net.Uri
import pl.lorveno.kierowca.data.PhotoUploadMetadata

internal suspend fun routeStageFilePickerUpload(
    onUpload: suspend (Uri, String, PhotoUploadMetadata, String?, String?) -> Unit,
    uri: Uri,
    attachmentTarget: RouteWorkflowAttachmentTarget?
) {
    onUpload(uri, "file", PhotoUploadMetadata(), attachmentTarget?.stepId, attachmentTarget?.documentId)
}
