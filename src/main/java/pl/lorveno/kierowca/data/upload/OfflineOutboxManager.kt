/*
 * Maintains the local upload outbox: it counts unsent rows across four database queues, re-queues
 * stuck work and wipes everything. The repair paths read unsent rows and filter them with the
 * top-level status and error-text predicates. Matching ids then go back to the per-queue outbox
 * classes, or, for GPS points, one worker is restarted per route. Clearing cancels WorkManager
 * unique work and deletes local files before the rows are removed, since those rows hold the ids
 * and paths that cleanup needs.
 */
package pl.lorveno.kierowca.data.upload

import android.content.Context
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit

class OfflineOutboxManager(
    private val context: Context
) {
    /**
     * Database and WorkManager handles are fetched once per manager and shared by every method.
     */
    private val database = DriverDatabase.get(context)
    private val workManager = WorkManager.getInstance(context)

    /**
     * Sums the sizes of the four unsent lists, e.g. 2 photos, 0 sheets, 1 action and 5 points give
     * 8.
     */
    suspend fun pendingCount(): Int {
        val photos = database.photoUploadDao().allUnsent().size
        val dispatchSheets = database.dispatchSheetUploadDao().allUnsent().size
        val routeActions = database.routeActionDao().allUnsent().size
        val routePoints = database.routePointDao().allUnsent().size
        return photos + dispatchSheets + routeActions + routePoints
    }

    suspend fun repairGpsQueue() {
        val repairableStatuses = setOf(
            RoutePointStatus.Pending,
            RoutePointStatus.Syncing,
            RoutePointStatus.FailedRetryable
        )
        // Points are reduced to distinct route ids, so ten stuck points on one route yield one
        // cancel and one enqueue.
        database.routePointDao()
            .allUnsent()
            .filter { it.status in repairableStatuses }
            .map { it.routeId }
            .distinct()
            .forEach { routeId ->
                // Wait briefly for the old worker to be cancelled before enqueueing a fresh one.
                runCatching {
                    // runCatching swallows a timeout or failure from the 5-second wait, so the
                    // fresh worker is still enqueued even if cancellation was not confirmed.
                    workManager.cancelUniqueWork(RoutePointWorker.uniqueWorkName(routeId))
                        .result
                        .get(5, TimeUnit.SECONDS)
                }
                RoutePointOutbox(context).enqueueWorker(routeId, 0L)
            }
    }

    suspend fun repairOperationalQueues() {
        val photoOutbox = PhotoUploadOutbox(context)
        val dispatchOutbox = DispatchSheetUploadOutbox(context)
        val routeActionOutbox = RouteActionOutbox(context)
        database.photoUploadDao()
            .allUnsent()
            .filter { shouldRepairPhotoUpload(it.status, it.lastError) }
            .forEach { photoOutbox.retry(it.clientRequestId) }
        // Dispatch sheets reuse the photo predicate, so they are repaired under the same status
        // set and error rule.
        database.dispatchSheetUploadDao()
            .allUnsent()
            .filter { shouldRepairPhotoUpload(it.status, it.lastError) }
            .forEach { dispatchOutbox.retry(it.clientRequestId) }
        database.routeActionDao()
            .allUnsent()
            .filter { shouldRepairRouteAction(it.status, it.lastError) }
            .forEach { routeActionOutbox.retry(it.clientActionId) }
    }

    suspend fun clearAll() {
        val photos = database.photoUploadDao().allRecords()
        val dispatchSheets = database.dispatchSheetUploadDao().allRecords()
        val routeActions = database.routeActionDao().allUnsent()
        val routePoints = database.routePointDao().allUnsent()
        photos.forEach { record ->
            workManager.cancelUniqueWork(PhotoUploadWorker.uniqueWorkName(record.clientRequestId))
            File(record.localPath).delete()
        }
        dispatchSheets.forEach { record ->
            workManager.cancelUniqueWork(DispatchSheetUploadWorker.uniqueWorkName(record.clientRequestId))
            File(record.localPath).delete()
        }
        routeActions.forEach { action ->
            workManager.cancelUniqueWork(RouteActionWorker.uniqueWorkName(action.clientActionId))
        }
        routePoints.map { it.routeId }.distinct().forEach { routeId ->
            workManager.cancelUniqueWork(RoutePointWorker.uniqueWorkName(routeId))
        }
        // Rows are deleted only after every worker is cancelled and every file removed;
        // File.delete returns false rather than throwing, so a missing file does not stop the
        // wipe.
        database.photoUploadDao().deleteAll()
        database.dispatchSheetUploadDao().deleteAll()
        database.routeActionDao().deleteAll()
        database.routePointDao().deleteAll()
    }
}

/**
 * A null error yields false through the == true comparison; matching ignores case, so
 * "JobCancellationException: job was cancelled" counts.
 */
fun isWorkerCancellationFailure(lastError: String?): Boolean = lastError?.let {
    it.contains("Job was cancelled", ignoreCase = true) || it.contains("CancellationException", ignoreCase = true)
} == true


fun isPhotoDependencyFailure(lastError: String?): Boolean =
    lastError?.contains("Wymagane zdjęcie nie zostało wysłane", ignoreCase = true) == true

/**
 * Active or retryable states always qualify; FailedPermanent qualifies only when the error shows a
 * cancelled worker, e.g. FailedPermanent with "Job was cancelled" gives true, with "HTTP 400"
 * false.
 */
fun shouldRepairPhotoUpload(status: String, lastError: String?): Boolean =
    status in setOf(
        PhotoUploadStatus.Pending.storageValue,
        PhotoUploadStatus.Uploading.storageValue,
        PhotoUploadStatus.Verifying.storageValue,
        PhotoUploadStatus.FailedRetryable.storageValue
    ) || (
        status == PhotoUploadStatus.FailedPermanent.storageValue &&
            isWorkerCancellationFailure(lastError)
    )

/**
 * Same shape as the photo rule, but a permanent failure is also repaired when the error matches
 * the photo-dependency text; statuses are compared directly, not through storageValue.
 */
fun shouldRepairRouteAction(status: String, lastError: String?): Boolean =
    status in setOf(
        RouteActionStatus.Pending,
        RouteActionStatus.WaitingForPhotos,
        RouteActionStatus.Syncing,
        RouteActionStatus.FailedRetryable
    ) || (
        status == RouteActionStatus.FailedPermanent &&
            (
                isWorkerCancellationFailure(lastError) ||
                    isPhotoDependencyFailure(lastError)
                )
    )
