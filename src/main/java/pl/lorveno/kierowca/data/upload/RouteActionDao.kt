/*
 * Room access to the route_actions upload queue. Rows enter through upsert, are picked for sending
 * by allUnsent and waitingForPhotosActions, and move between statuses through updateStatus, which
 * also adds to attempt_count. The Flow queries re-emit on every table change, the start and finish
 * queries compare a route's finish rows with a start time, and pruneConfirmed and deleteAll remove
 * rows.
 */
package pl.lorveno.kierowca.data.upload

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RouteActionDao {

    /**
     * REPLACE deletes any row with the same client_action_id and inserts the new one, so a
     * resubmitted action overwrites every column, status and attempt_count included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(action: RouteActionEntity)

    @Query("SELECT * FROM route_actions WHERE route_id = :routeId AND status NOT IN ('CONFIRMED', 'ABANDONED') ORDER BY occurred_at ASC")
    fun observeUnresolvedForRoute(routeId: String): Flow<List<RouteActionEntity>>

    /**
     * The seven statuses are listed one by one, so a row holding any other status string never
     * appears in this stream.
     */
    @Query(
        """
        SELECT * FROM route_actions
        WHERE status IN ('PENDING', 'SYNCING', 'FAILED_RETRYABLE', 'FAILED_USER_ACTION_REQUIRED', 'CONFIRMED', 'ABANDONED', 'WAITING_FOR_PHOTOS')
        ORDER BY occurred_at ASC
        """
    )
    fun observeVisibleActions(): Flow<List<RouteActionEntity>>

    /**
     * Ties on occurred_at fall back to creation time, so two actions with the same timestamp come
     * back in the order they were stored.
     */
    @Query("SELECT * FROM route_actions WHERE status IN ('PENDING', 'FAILED_RETRYABLE') ORDER BY occurred_at ASC, created_at_epoch_millis ASC")
    suspend fun allUnsent(): List<RouteActionEntity>

    @Query("SELECT * FROM route_actions WHERE status = 'WAITING_FOR_PHOTOS' ORDER BY occurred_at ASC, created_at_epoch_millis ASC")
    suspend fun waitingForPhotosActions(): List<RouteActionEntity>

    @Query(
        """
        SELECT * FROM route_actions
        WHERE route_id = :routeId
          AND action = 'start'
          AND occurred_at < :beforeEpochMillis
        ORDER BY occurred_at DESC
        LIMIT 1
        """
    )
    /**
     * Gives the latest start of the route strictly before the given moment, or null when there is
     * none.
     */
    suspend fun latestStartBefore(routeId: String, beforeEpochMillis: Long): RouteActionEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM route_actions WHERE route_id = :routeId AND action = 'finish' AND occurred_at > :afterEpochMillis AND status = 'CONFIRMED')")
    suspend fun hasConfirmedFinishAfter(routeId: String, afterEpochMillis: Long): Boolean

    @Query(
        """
        SELECT * FROM route_actions
        WHERE route_id = :routeId
          AND action = 'finish'
          AND occurred_at > :afterEpochMillis
          AND status <> 'CONFIRMED'
        ORDER BY occurred_at ASC
        """
    )
    suspend fun unconfirmedFinishesAfter(routeId: String, afterEpochMillis: Long): List<RouteActionEntity>

    /**
     * Marks the route's earlier finish rows that are still open, failed or abandoned as CONFIRMED
     * and clears their error and attempt count; rows that are SYNCING or already CONFIRMED are
     * left unchanged.
     */
    @Query(
        """
        UPDATE route_actions
        SET status = 'CONFIRMED',
            last_error = NULL,
            attempt_count = 0,
            updated_at_epoch_millis = :updatedAt
        WHERE route_id = :routeId
          AND action = 'finish'
          AND occurred_at < :beforeEpochMillis
          AND status IN ('PENDING', 'WAITING_FOR_PHOTOS', 'FAILED_RETRYABLE', 'FAILED_USER_ACTION_REQUIRED', 'ABANDONED')
        """
    )
    suspend fun confirmSupersededFinishes(routeId: String, beforeEpochMillis: Long, updatedAt: Long = System.currentTimeMillis())

    @Query("SELECT * FROM route_actions WHERE client_action_id = :clientActionId")
    suspend fun find(clientActionId: String): RouteActionEntity?

    @Query("UPDATE route_actions SET status = :status, last_error = :lastError, attempt_count = attempt_count + :attemptIncrement, updated_at_epoch_millis = :updatedAt WHERE client_action_id = :clientActionId")
    suspend fun updateStatus(clientActionId: String, status: String, lastError: String?, attemptIncrement: Int, updatedAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM route_actions WHERE client_action_id = :clientActionId")
    suspend fun delete(clientActionId: String)

    /**
     * Only CONFIRMED rows last updated before the cutoff are deleted, so unsent or failed rows
     * stay no matter how old they are.
     */
    @Query("DELETE FROM route_actions WHERE status = 'CONFIRMED' AND updated_at_epoch_millis < :beforeEpochMillis")
    suspend fun pruneConfirmed(beforeEpochMillis: Long)

    @Query("DELETE FROM route_actions")
    suspend fun deleteAll()
}
