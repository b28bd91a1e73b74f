/*
 * Room row for one photo queued for upload: its local file, route, optional workflow links,
 * capture location, size and content hash. It also holds mutable status, progress, attempt and
 * error fields that the DAO updates in place. Status is stored as a plain string, and statusType
 * converts it through PhotoUploadStatus.fromStorage on every read.
 */
package pl.lorveno.kierowca.data.upload

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "photo_uploads",
    indices = [Index("routeId"), Index("status")],
)
/**
 * Both timestamps default to the construction time, and createdAtEpochMillis drives the ordering
 * of the DAO's queue and route queries.
 */
data class PhotoUploadEntity(
    @PrimaryKey val clientRequestId: String,
    val routeId: String,
    val localPath: String,
    val source: String,
    val stage: String = "other",
    val workflowVersion: String? = null,
    val workflowStepId: String? = null,
    val workflowDocumentId: String? = null,
    val takenAt: String?,
    val latitude: Double?,
    val longitude: Double?,
    val locationAccuracyMeters: Double?,
    val mimeType: String,
    val size: Long,
    val contentSha256: String,
    val status: String = PhotoUploadStatus.Pending.storageValue,
    val progress: Int = 0,
    val attemptCount: Int = 0,
    val lastError: String? = null,
    val serverPhotoId: String? = null,
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
) {
    val statusType: PhotoUploadStatus
        get() = PhotoUploadStatus.fromStorage(status)
}
