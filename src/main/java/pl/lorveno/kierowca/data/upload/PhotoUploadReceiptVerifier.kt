/*
 * Accepts an upload receipt only when its clientRequestId matches and its SHA-256 hash matches,
 * ignoring case.
 */
package pl.lorveno.kierowca.data.upload

import pl.lorveno.kierowca.data.model.PhotoUploadReceiptDto

object PhotoUploadReceiptVerifier {
    fun matches(
        upload: PhotoUploadEntity,
        receipt: PhotoUploadReceiptDto
    ): Boolean =
        receipt.clientRequestId == upload.clientRequestId &&
            receipt.contentSha256.lowercase() == upload.contentSha256.lowercase()
}
