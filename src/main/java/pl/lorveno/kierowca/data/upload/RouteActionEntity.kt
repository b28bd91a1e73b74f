/*
 * Room row for one queued route action, keyed by client_action_id, whose status, route_id and
 * occurred_at columns drive the DAO's filters and ordering; a new row starts as PENDING with zero
 * attempts.
 */
package pl.lorveno.kierowca.data.upload

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "route_actions",
    indices = [Index("route_id"), Index("status"), Index("occurred_at"), Index("workflow_version")],
)
/**
 * Both timestamps default to construction time, so copy() keeps them unless new values are passed.
 * photoClientRequestIdsJson has no default, and completedStepIdsJson starts as an empty JSON
 * array.
 */
data class RouteActionEntity(
    @PrimaryKey @ColumnInfo(name = "client_action_id") val clientActionId: String,
    @ColumnInfo(name = "route_id") val routeId: String,
    val action: String,
    val weight: Double?,
    @ColumnInfo(name = "occurred_at") val occurredAt: String,
    @ColumnInfo(name = "photo_client_request_ids_json") val photoClientRequestIdsJson: String,
    @ColumnInfo(name = "workflow_version") val workflowVersion: String? = null,
    @ColumnInfo(name = "completed_step_ids_json") val completedStepIdsJson: String = "[]",
    val status: String = "PENDING",
    @ColumnInfo(name = "attempt_count") val attemptCount: Int = 0,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    @ColumnInfo(name = "created_at_epoch_millis") val createdAtEpochMillis: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at_epoch_millis") val updatedAtEpochMillis: Long = System.currentTimeMillis(),
    val notes: String? = null,
)
