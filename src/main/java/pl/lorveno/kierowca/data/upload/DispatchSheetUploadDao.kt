/*
 * Room data access for queued dispatch-sheet photo uploads, keyed by clientRequestId. Rows are
 * written whole with upsert, then moved through states in place by updateStatus and markConfirmed.
 * Status is compared as a stored string in every query, so these literals must match
 * PhotoUploadStatus storage values. The Flow queries re-emit whenever the table changes.
 */
package pl.lorveno.kierowca.data.upload

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DispatchSheetUploadDao {
    /**
     * REPLACE overwrites the whole row for an existing clientRequestId, so status, progress and
     * attemptCount reset to whatever the passed entity holds.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(upload: DispatchSheetUploadEntity)

    @Query("SELECT * FROM dispatch_sheet_uploads ORDER BY createdAtEpochMillis ASC")
    suspend fun allRecords(): List<DispatchSheetUploadEntity>

    /**
     * These four statuses define "unsent"; the same set appears in observeVisibleForWorkDate and
     * observeUnsentCount and must stay in step.
     */
    @Query("SELECT * FROM dispatch_sheet_uploads WHERE status IN ('Pending', 'Failed', 'Uploading', 'NetworkRequired') ORDER BY createdAtEpochMillis ASC")
    suspend fun allUnsent(): List<DispatchSheetUploadEntity>

    /**
     * Active rows sort first: Uploading, Failed, Pending, NetworkRequired, then Confirmed. Each
     * group is oldest first, so a Failed row created later still precedes an older Pending row.
     */
    @Query("SELECT * FROM dispatch_sheet_uploads WHERE workDate = :workDate AND (status IN ('Pending', 'Failed', 'Uploading', 'NetworkRequired') OR status = 'Confirmed') ORDER BY CASE status WHEN 'Uploading' THEN 0 WHEN 'Failed' THEN 1 WHEN 'Pending' THEN 2 WHEN 'NetworkRequired' THEN 3 ELSE 4 END, createdAtEpochMillis ASC")
    fun observeVisibleForWorkDate(
        workDate: String,
    ): Flow<List<DispatchSheetUploadEntity>>

    @Query("SELECT COUNT(*) FROM dispatch_sheet_uploads WHERE status IN ('Pending', 'Failed', 'Uploading', 'NetworkRequired')")
    fun observeUnsentCount(): Flow<Int>

    @Query("SELECT * FROM dispatch_sheet_uploads WHERE clientRequestId = :clientRequestId LIMIT 1")
    suspend fun find(clientRequestId: String): DispatchSheetUploadEntity?

    @Query("UPDATE dispatch_sheet_uploads SET status = :status, progress = :progress, lastError = :lastError, attemptCount = attemptCount + :attemptIncrement, updatedAtEpochMillis = :updatedAt WHERE clientRequestId = :clientRequestId")
    suspend fun updateStatus(
        clientRequestId: String,
        status: String,
        progress: Int,
        lastError: String?,
        attemptIncrement: Int,
        updatedAt: Long = System.currentTimeMillis(),
    )

    /**
     * Sets progress to 100 and clears lastError but leaves attemptCount as it was.
     */
    @Query("UPDATE dispatch_sheet_uploads SET status = 'Confirmed', serverPhotoId = :serverPhotoId, progress = 100, lastError = NULL, updatedAtEpochMillis = :updatedAt WHERE clientRequestId = :clientRequestId")
    suspend fun markConfirmed(
        clientRequestId: String,
        serverPhotoId: String,
        updatedAt: Long = System.currentTimeMillis(),
    )

    @Query("DELETE FROM dispatch_sheet_uploads WHERE clientRequestId = :clientRequestId")
    suspend fun delete(clientRequestId: String)

    /**
     * Removes every row, confirmed and unsent alike.
     */
    @Query("DELETE FROM dispatch_sheet_uploads")
    suspend fun deleteAll()
}
