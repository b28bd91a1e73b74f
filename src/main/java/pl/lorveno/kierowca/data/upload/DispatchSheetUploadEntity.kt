/*
 * A Room table row describing one photo upload attempt, identified by clientRequestId. It is
 * indexed on workDate and status, the two columns the DAO filters on. The status is persisted as a
 * string and read back as an enum through statusType.
 */
package pl.lorveno.kierowca.data.upload

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "dispatch_sheet_uploads",
    indices = [Index("workDate"), Index("status")],
)
/**
 * A row built with defaults starts Pending with zero progress and attempts, with both timestamps
 * taken at construction.
 */
data class DispatchSheetUploadEntity(
    @PrimaryKey val clientRequestId: String,
    val workDate: String,
    val replacePhotoId: String?,
    val localPath: String,
    val source: String,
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
    /**
     * A getter without a backing field, so Room stores no column for it and parses status on every
     * read.
     */
    val statusType: PhotoUploadStatus
        get() = PhotoUploadStatus.fromStorage(status)
}
