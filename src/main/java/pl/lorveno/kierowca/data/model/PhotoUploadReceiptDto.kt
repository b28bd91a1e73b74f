/*
 * Links a client request id to a server photo id and contentSha256 string, with an optional
 * storage time.
 */
package pl.lorveno.kierowca.data.model

data class PhotoUploadReceiptDto(
    val clientRequestId: String,
    val serverPhotoId: String,
    val contentSha256: String,
    val storedAt: String?,
)
