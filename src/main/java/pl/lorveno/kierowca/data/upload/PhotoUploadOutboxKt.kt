@file:JvmName("PhotoUploadOutboxKt")

package pl.lorveno.kierowca.data.upload

import pl.lorveno.kierowca.data.model.RoutePhotoDto

/**
 * A matching id is enough when the server sends no hash. A hash that is sent must match, ignoring
 * case.
 */
fun serverPhotoConfirmsUpload(
    upload: PhotoUploadEntity,
    serverPhoto: RoutePhotoDto
): Boolean =
    serverPhoto.clientRequestId == upload.clientRequestId &&
        (
            serverPhoto.contentSha256.isNullOrBlank() ||
                serverPhoto.contentSha256.equals(upload.contentSha256, ignoreCase = true)
            )
