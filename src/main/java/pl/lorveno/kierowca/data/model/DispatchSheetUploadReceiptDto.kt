/*
 * Upload receipt; every field is required except the nullable storedAt.
 */
package pl.lorveno.kierowca.data.model

data class DispatchSheetUploadReceiptDto(
    val clientRequestId: String,
    val serverPhotoId: String,
    val contentSha256: String,
    val storedAt: String?
)
