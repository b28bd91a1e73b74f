/*
 * Uploads the locally queued GPS points of one route in batches of up to 100, as WorkManager
 * background work. doWork reads pending rows from the DAO and marks them Syncing. It sends them
 * through the repository under a fresh batch id, then deletes them on success or stores a failure
 * status. The loop ends when the queue stays empty, the worker is stopped, or an upload fails with
 * any code other than the inactive-route one. The top-level functions classify error codes: an
 * auth error or the inactive-route code stops tracking, and the inactive-route code also drops the
 * batch.
 */
package pl.lorveno.kierowca.data.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.UUID
import kotlinx.coroutines.delay
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.model.RoutePointBatchBody
import pl.lorveno.kierowca.data.model.RoutePointDto
import pl.lorveno.kierowca.data.rethrowIfCancellation
import pl.lorveno.kierowca.data.sync.NetworkMonitor
import pl.lorveno.kierowca.diagnostics.AppDiagnostics
import pl.lorveno.kierowca.tracking.ActiveRouteTrackingService

class RoutePointWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private val dao = DriverDatabase.get(appContext).routePointDao()
    private val repository = DriverRepository(appContext)

    override suspend fun doWork(): Result {
        // Returning before any DAO call means no row changes status while the network is not
        // validated.
        if (!NetworkMonitor(applicationContext).isCurrentlyValidated()) return Result.retry()

        // A missing route id fails outright, since a retry would see the same input data.
        val routeId = inputData.getString(KEY_ROUTE_ID) ?: return Result.failure()
        while (true) {
            // Checked before each batch, so a stopped worker does not claim more rows.
            if (isStopped) return Result.retry()
            val pending = dao.pendingForRoute(routeId, BATCH_LIMIT)
            if (pending.isEmpty()) return Result.success()
            val clientPointIds = pending.map { it.clientPointId }
            // The attempt count grows by 1 here; the failure path writes its status with an
            // increment of 0, so each send counts once.
            dao.updateStatus(clientPointIds, RoutePointStatus.Syncing, null, 1)

            val stored = runCatching {
                // A new id is made on every loop round, so points sent again in a later run carry
                // a different id.
                val batchId = UUID.randomUUID().toString()
                repository.storeRoutePoints(
                    routeId = routeId,
                    request = RoutePointBatchBody(
                        clientBatchId = batchId,
                        points = pending.map { it.toDto() }
                    )
                )
            }
            // If more points are still queued, for example 150 before the first batch, the lambda
            // ends and the loop sends the next batch.
            stored.onSuccess { response ->
                dao.delete(clientPointIds)
                if (response.arrived) ActiveRouteTrackingService.markArrived(applicationContext, routeId)
                if (dao.pendingCount(routeId) == 0) {
                    // Check once more after a short pause in case new points were queued meanwhile.
                    delay(750)
                    if (dao.pendingCount(routeId) == 0) return Result.success()
                }
            }.onFailure { error ->
                error.rethrowIfCancellation()
                val mapped = ApiErrorMapper.map(error)
                AppDiagnostics.reportNonFatal(
                    throwable = error,
                    operation = "route_point_worker",
                    keys = mapOf(
                        "route_id" to routeId,
                        "batch_size" to pending.size,
                        "api_error_kind" to mapped.kind.name,
                        "api_error_code" to mapped.code,
                        "api_status_code" to mapped.statusCode,
                        "retryable" to mapped.retryable
                    )
                )
                // An auth error stops tracking here and then still falls through to the status
                // update below.
                if (shouldStopRouteTrackingAfterPointError(mapped.kind, mapped.code)) {
                    ActiveRouteTrackingService.stop(applicationContext, routeId)
                }
                if (isInactiveRoutePointError(mapped.code)) {
                    // Points of an inactive route are dropped and the loop goes on with the next batch.
                    dao.delete(clientPointIds)
                    return@onFailure
                }
                dao.updateStatus(
                    clientPointIds = clientPointIds,
                    status = if (mapped.retryable) RoutePointStatus.FailedRetryable else RoutePointStatus.FailedPermanent,
                    lastError = mapped.message,
                    attemptIncrement = 0
                )
                // Auth errors fail even when mapped as retryable; such rows are left
                // FailedRetryable while the work returns failure.
                return if (mapped.retryable && mapped.kind != ApiErrorKind.Auth) Result.retry() else Result.failure()
            }
        }
    }

    /**
     * The entity's routeId is sent as trip_id.
     */
    private fun RoutePointEntity.toDto() = RoutePointDto(
        clientPointId = clientPointId,
        trip_id = routeId,
        driver_id = driverId,
        lat = lat,
        lon = lon,
        accuracy = accuracy,
        speed = speed,
        bearing = bearing,
        timestamp = timestamp,
        battery = battery,
        charging = charging
    )

    companion object {
        // Caps both the DAO query and the size of each request.
        private const val BATCH_LIMIT = 100
        // Input key read by doWork; work enqueued without it fails at once.
        const val KEY_ROUTE_ID = "routeId"

        // For route id 42 this gives route-point-sync-42.
        fun uniqueWorkName(routeId: String) = "route-point-sync-$routeId"
    }
}

/**
 * Exact, case-sensitive match; a null code gives false.
 */
fun isInactiveRoutePointError(code: String?): Boolean =
    code == "ROUTE_POINTS_INVALID_STATUS"

/**
 * True for kind Auth with any code, or for the inactive-route code with any kind.
 */
fun shouldStopRouteTrackingAfterPointError(
    kind: ApiErrorKind,
    code: String?
): Boolean = kind == ApiErrorKind.Auth || isInactiveRoutePointError(code)
