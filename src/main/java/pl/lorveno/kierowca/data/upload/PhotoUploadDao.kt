/*
 * Room data-access interface for the photo_uploads table, with rows keyed by clientRequestId. A
 * row is written whole by upsert, then changed in place by updateStatus during attempts and by
 * markConfirmed once a server photo id is known. markConfirmed writes the literal 'Uploaded',
 * which the unsent queries exclude and confirmedForRoute selects. Queue reads return the oldest
 * rows first; per-route observation returns the newest first.
 */
package pl.lorveno.kierowca.data.upload

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoUploadDao {
    /**
     * REPLACE means a second upsert with the same clientRequestId overwrites the entire row,
     * resetting progress, attemptCount and timestamps to whatever the passed entity holds.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(upload: PhotoUploadEntity)

    @Query("SELECT * FROM photo_uploads WHERE clientRequestId = :clientRequestId LIMIT 1")
    suspend fun find(clientRequestId: String): PhotoUploadEntity?

    @Query("SELECT * FROM photo_uploads WHERE routeId = :routeId ORDER BY createdAtEpochMillis DESC")
    fun observeVisibleForRoute(routeId: String): Flow<List<PhotoUploadEntity>>

    /**
     * One-shot snapshot of every row whose status is not the literal 'Uploaded', ordered by oldest
     * createdAtEpochMillis; observeQueuedUploads applies the same filter as a Flow.
     */
    @Query("SELECT * FROM photo_uploads WHERE status <> 'Uploaded' ORDER BY createdAtEpochMillis ASC")
    suspend fun allUnsent(): List<PhotoUploadEntity>

    @Query("SELECT * FROM photo_uploads WHERE status <> 'Uploaded' ORDER BY createdAtEpochMillis ASC")
    fun observeQueuedUploads(): Flow<List<PhotoUploadEntity>>

    /**
     * attemptCount is raised in SQL by attemptIncrement, so passing 0 changes status without
     * counting an attempt (count 2 with increment 1 becomes 3). An unknown clientRequestId updates
     * no row.
     */
    @Query("UPDATE photo_uploads SET status = :status, progress = :progress, lastError = :lastError, attemptCount = attemptCount + :attemptIncrement, updatedAtEpochMillis = :updatedAt WHERE clientRequestId = :clientRequestId")
    suspend fun updateStatus(
        clientRequestId: String,
        status: String,
        progress: Int,
        lastError: String?,
        attemptIncrement: Int,
        updatedAt: Long = System.currentTimeMillis(),
    )

    /**
     * Clears lastError and forces progress to 100 but leaves attemptCount unchanged.
     */
    @Query("UPDATE photo_uploads SET status = 'Uploaded', progress = 100, serverPhotoId = :serverPhotoId, lastError = NULL, updatedAtEpochMillis = :updatedAt WHERE clientRequestId = :clientRequestId")
    suspend fun markConfirmed(
        clientRequestId: String,
        serverPhotoId: String,
        updatedAt: Long = System.currentTimeMillis(),
    )

    @Query("SELECT * FROM photo_uploads WHERE routeId = :routeId AND status = 'Uploaded'")
    suspend fun confirmedForRoute(routeId: String): List<PhotoUploadEntity>

    @Query("DELETE FROM photo_uploads WHERE clientRequestId = :clientRequestId")
    suspend fun delete(clientRequestId: String)

    @Query("SELECT * FROM photo_uploads")
    suspend fun allRecords(): List<PhotoUploadEntity>

    @Query("DELETE FROM photo_uploads")
    suspend fun deleteAll()
}
