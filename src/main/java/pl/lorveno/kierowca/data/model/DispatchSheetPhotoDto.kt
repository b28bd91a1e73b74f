/*
 * Metadata for one dispatch sheet photo of a driver; only the id, driver id, source and size are
 * required, while the rest are nullable, including the SHA-256 content hash, the capture time and
 * the location.
 */
package pl.lorveno.kierowca.data.model

data class DispatchSheetPhotoDto(
    val id: String,
    val driverId: String,
    val workDate: String?,
    val clientRequestId: String? = null,
    val contentSha256: String? = null,
    val source: String,
    val mimeType: String?,
    val size: Long,
    val takenAt: String?,
    val latitude: Double?,
    val longitude: Double?,
    val locationAccuracyMeters: Double?,
    val createdAt: String?
)
