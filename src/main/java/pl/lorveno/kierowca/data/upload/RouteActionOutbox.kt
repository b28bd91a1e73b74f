/*
 * Queues a driver's route start and finish confirmations in a local Room table and hands each one
 * to a unique WorkManager job that delivers it. Callers create actions through enqueueStart or
 * enqueueFinish, which both go through the private enqueue. It stores the row first and only then
 * schedules the worker, so the worker finds its row when it runs. retry and discard act on an
 * existing row by its client action ID, and the observe methods expose the table as flows for
 * display.
 */
package pl.lorveno.kierowca.data.upload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.Gson
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow

class RouteActionOutbox(
    private val context: Context,
    private val dao: RouteActionDao = DriverDatabase.get(context).routeActionDao(),
    private val workManager: WorkManager = WorkManager.getInstance(context),
    private val gson: Gson = Gson(),
) {
    fun observeUnresolvedForRoute(routeId: String): Flow<List<RouteActionEntity>> {
        return dao.observeUnresolvedForRoute(routeId)
    }

    fun observeVisibleActions(): Flow<List<RouteActionEntity>> {
        return dao.observeVisibleActions()
    }

    /**
     * Cancels the unique job before deleting the row; a job that still starts afterwards finds no
     * row and ends with failure.
     */
    suspend fun discard(clientActionId: String) {
        workManager.cancelUniqueWork(RouteActionWorker.uniqueWorkName(clientActionId))
        dao.delete(clientActionId)
    }

    /**
     * An unknown ID does nothing. Otherwise the row goes back to Pending with its error cleared
     * before the worker is rescheduled, so the new job does not read the old failed state.
     */
    suspend fun retry(clientActionId: String) {
        val current = dao.find(clientActionId) ?: return
        dao.upsert(
            current.copy(
                status = RouteActionStatus.Pending,
                lastError = null,
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
        enqueueWorker(clientActionId)
    }

    suspend fun enqueueStart(
        routeId: String,
        loadingWeight: Double?,
        photoClientRequestIds: List<String>,
        notes: String? = null,
        workflowVersion: String? = null,
        completedStepIds: List<String> = emptyList(),
    ): RouteActionEntity {
        return enqueue(
            action = RouteActionType.Start,
            routeId = routeId,
            weight = loadingWeight,
            photoClientRequestIds = photoClientRequestIds,
            notes = notes,
            workflowVersion = workflowVersion,
            completedStepIds = completedStepIds,
        )
    }

    suspend fun enqueueFinish(
        routeId: String,
        unloadingWeight: Double?,
        photoClientRequestIds: List<String>,
        notes: String? = null,
        workflowVersion: String? = null,
        completedStepIds: List<String> = emptyList(),
    ): RouteActionEntity {
        return enqueue(
            action = RouteActionType.Finish,
            routeId = routeId,
            weight = unloadingWeight,
            photoClientRequestIds = photoClientRequestIds,
            notes = notes,
            workflowVersion = workflowVersion,
            completedStepIds = completedStepIds,
        )
    }

    private suspend fun enqueue(
        action: String,
        routeId: String,
        weight: Double?,
        photoClientRequestIds: List<String>,
        notes: String?,
        workflowVersion: String?,
        completedStepIds: List<String>,
    ): RouteActionEntity {
        // Keep the outbox bounded by dropping confirmed actions older than seven days.
        dao.pruneConfirmed(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))

        // Each action gets a fresh UUID as its client action ID and an ISO-8601 UTC occurredAt.
        // Photo and step ID lists are deduplicated before being stored as JSON. Notes are trimmed,
        // and blank notes are stored as null, so "  " becomes null.
        val entity = RouteActionEntity(
            clientActionId = UUID.randomUUID().toString(),
            routeId = routeId,
            action = action,
            weight = weight,
            occurredAt = Instant.now().toString(),
            photoClientRequestIdsJson = gson.toJson(photoClientRequestIds.distinct()),
            workflowVersion = workflowVersion,
            completedStepIdsJson = gson.toJson(completedStepIds.distinct()),
            notes = notes?.trim()?.takeIf { it.isNotEmpty() },
        )
        dao.upsert(entity)
        enqueueWorker(entity.clientActionId)
        return entity
    }

    /**
     * Schedules the delivery job under a name derived from the action ID with REPLACE, so calling
     * this again for the same action cancels any queued or running copy and starts a new one. The
     * job waits for a connected network and backs off exponentially from 30 seconds, giving
     * roughly 30, 60 and then 120 seconds between retries.
     */
    fun enqueueWorker(clientActionId: String) {
        val request = OneTimeWorkRequestBuilder<RouteActionWorker>()
            .setInputData(workDataOf("clientActionId" to clientActionId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        workManager.enqueueUniqueWork(
            RouteActionWorker.uniqueWorkName(clientActionId),
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
