/*
 * Describes one photo attached to a route, with capture time, coordinates, accuracy, hash,
 * workflow references and a deletion flag with deadline.
 */
package pl.lorveno.kierowca.data.model

data class RoutePhotoDto(
    val id: String,
    val routeId: String,
    val clientRequestId: String? = null,
    val contentSha256: String? = null,
    val source: String,
    val stage: String = "other",
    val workflowVersion: String? = null,
    val workflowStepId: String? = null,
    val workflowDocumentId: String? = null,
    val originalName: String? = null,
    val mimeType: String?,
    val size: Long,
    val url: String,
    val takenAt: String?,
    val latitude: Double?,
    val longitude: Double?,
    val locationAccuracyMeters: Double?,
    val createdAt: String?,
    val canDelete: Boolean = false,
    val deleteUntil: String? = null,
)
