/*
 * Room queries for locally buffered route points, where a point counts as unsent while its status
 * is PENDING or FAILED_RETRYABLE. Unsent points are read oldest first by capture time, either all
 * at once or per route in limited batches. They are updated or deleted by lists of client point
 * IDs.
 */
package pl.lorveno.kierowca.data.upload

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RoutePointDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(point: RoutePointEntity)

    @Query("SELECT * FROM route_points WHERE status IN ('PENDING','FAILED_RETRYABLE') ORDER BY capturedAt ASC")
    suspend fun allUnsent(): List<RoutePointEntity>

    @Query("SELECT * FROM route_points WHERE routeId = :routeId AND status IN ('PENDING','FAILED_RETRYABLE') ORDER BY capturedAt ASC LIMIT :limit")
    suspend fun pendingForRoute(routeId: String, limit: Int): List<RoutePointEntity>

    @Query("SELECT COUNT(*) FROM route_points WHERE routeId = :routeId AND status IN ('PENDING','FAILED_RETRYABLE')")
    suspend fun pendingCount(routeId: String): Int

    /**
     * Updates every listed point in one statement and adds attemptIncrement to attempts; an empty
     * ID list changes no rows.
     */
    @Query("UPDATE route_points SET status = :status, lastError = :lastError, attempts = attempts + :attemptIncrement, updatedAt = :updatedAt WHERE clientPointId IN (:clientPointIds)")
    suspend fun updateStatus(clientPointIds: List<String>, status: String, lastError: String?, attemptIncrement: Int, updatedAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM route_points WHERE clientPointId IN (:clientPointIds)")
    suspend fun delete(clientPointIds: List<String>)

    @Query("SELECT COUNT(*) FROM route_points WHERE status IN ('PENDING','FAILED_RETRYABLE')")
    fun observeUnsentCount(): Flow<Int>

    /**
     * Emits null when no unsent points remain, since MIN over no rows is NULL.
     */
    @Query("SELECT MIN(capturedAt) FROM route_points WHERE status IN ('PENDING','FAILED_RETRYABLE')")
    fun observeOldestUnsentAt(): Flow<Long?>

    @Query("DELETE FROM route_points")
    suspend fun deleteAll()
}
