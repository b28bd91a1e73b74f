/*
 * Document metadata record; sizeBytes defaults to 0, mimeType and uploadedAt to null.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeaveDocumentDto(
    val id: Int,
    val documentType: String,
    val originalName: String,
    val mimeType: String? = null,
    val sizeBytes: Long = 0,
    val uploadedAt: String? = null,
)
