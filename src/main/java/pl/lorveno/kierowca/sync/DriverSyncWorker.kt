/*
 * Runs the driver data sync in the background through WorkManager. enqueue packs the date, route
 * id and an optional scope, version and checksum into input data, then schedules one unique job
 * for that combination. doWork checks the network and skips the run when a targeted scope needs no
 * refresh. Otherwise it fetches the server sync state and refreshes each stale scope through the
 * repository. Failures are reported as non-fatal and become a retry or a failure.
 */
package pl.lorveno.kierowca.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.model.SyncScopeDto
import pl.lorveno.kierowca.data.rethrowIfCancellation
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.data.sync.NetworkMonitor
import pl.lorveno.kierowca.diagnostics.AppDiagnostics

class DriverSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    private val syncRepository = DriverSyncRepository(appContext)

    override suspend fun doWork(): Result {
        // Without a validated network the job asks for a retry, so WorkManager reschedules it with
        // the exponential backoff set in enqueue instead of failing it.
        if (!NetworkMonitor(applicationContext).isCurrentlyValidated()) return Result.retry()
        return try {
            val date = inputData.getString(KEY_DATE)
            val routeId = inputData.getString(KEY_ROUTE_ID)
            val scope = inputData.getString(KEY_SCOPE)
            // A targeted scope is built only when a version of at least zero and a non-blank
            // checksum were supplied. A missing or null version reads as the -1 default.
            val targeted = scope
                ?.takeIf { inputData.getLong(KEY_VERSION, -1L) >= 0L && !inputData.getString(KEY_CHECKSUM).isNullOrBlank() }
                ?.let { targetScope ->
                    SyncScopeDto(
                        scope = targetScope,
                        date = date,
                        routeId = routeId,
                        version = inputData.getLong(KEY_VERSION, -1L),
                        checksum = inputData.getString(KEY_CHECKSUM).orEmpty(),
                        computedAt = ""
                    )
                }
            // A targeted request that is already up to date needs no full sync
            if (targeted != null && !syncRepository.shouldRefresh(targeted)) return Result.success()
            // This fetch also runs when a targeted scope did need a refresh, so every stale scope
            // for the date and route gets handled, not just the targeted one.
            val syncState = syncRepository.fetchSyncState(date = date, routeId = routeId)
            var refreshed = false
            syncState.scopes.forEach { state ->
                if (!syncRepository.shouldRefresh(state)) return@forEach
                // The when has no else branch, so a scope name not listed here is skipped and does
                // not set refreshed.
                when (state.scope) {
                    DriverSyncRepository.SCOPE_DISPATCH_SHEET, DriverSyncRepository.SCOPE_SETTINGS -> {
                        // If the dispatch sheet and routes scopes are both stale, bootstrap runs
                        // once for each of them.
                        syncRepository.bootstrap(date = state.date ?: date)
                        refreshed = true
                    }
                    DriverSyncRepository.SCOPE_ROUTES -> {
                        syncRepository.bootstrap(date = state.date ?: date)
                        refreshed = true
                    }
                    DriverSyncRepository.SCOPE_ROUTE_DETAIL -> {
                        // The scope's own route id wins over the input one. When both are null or
                        // blank, nothing is fetched and refreshed stays false.
                        val targetRouteId = state.routeId ?: routeId
                        if (!targetRouteId.isNullOrBlank()) {
                            syncRepository.route(targetRouteId)
                            refreshed = true
                        }
                    }
                    DriverSyncRepository.SCOPE_LEAVE_REQUESTS, DriverSyncRepository.SCOPE_LEAVE_CALENDAR -> {
                        // Leave scopes only persist their fetched sync state. Nothing else is
                        // downloaded for them.
                        syncRepository.saveSyncScope(state)
                        refreshed = true
                    }
                }
            }
            // The whole fetched state is saved only when no branch ran. For example, when every
            // scope is already current, the states are stored as-is.
            if (!refreshed) syncRepository.saveSyncStates(syncState)
            Result.success()
        } catch (t: Throwable) {
            // Cancellation must propagate so that WorkManager can stop the coroutine. Without this
            // it would be reported and turned into a retry or a failure.
            t.rethrowIfCancellation()
            val apiError = ApiErrorMapper.map(t)
            AppDiagnostics.reportNonFatal(
                throwable = t,
                operation = "driver_sync_worker",
                keys = mapOf(
                    "date" to inputData.getString(KEY_DATE),
                    "route_id" to inputData.getString(KEY_ROUTE_ID),
                    "api_error_kind" to apiError.kind.name,
                    "api_error_code" to apiError.code,
                    "api_status_code" to apiError.statusCode,
                    "retryable" to apiError.retryable
                )
            )
            // Auth errors always fail, even when marked retryable, because a retry cannot succeed.
            if (apiError.retryable && apiError.kind != ApiErrorKind.Auth) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val KEY_DATE = "date"
        private const val KEY_ROUTE_ID = "routeId"
        private const val KEY_SCOPE = "scope"
        private const val KEY_VERSION = "version"
        private const val KEY_CHECKSUM = "checksum"

        fun enqueue(
            context: Context,
            date: String?,
            routeId: String?,
            scope: String? = null,
            version: Long? = null,
            checksum: String? = null
        ) {
            val request = OneTimeWorkRequestBuilder<DriverSyncWorker>()
                .setInputData(
                    workDataOf(
                        KEY_DATE to date,
                        KEY_ROUTE_ID to routeId,
                        KEY_SCOPE to scope,
                        KEY_VERSION to version,
                        KEY_CHECKSUM to checksum
                    )
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // The unique name joins the parts with hyphens. With no scope, date or route it
            // becomes "driver-sync-all---". Under KEEP, an unfinished job with the same name makes
            // this request be ignored.
            WorkManager.getInstance(context).enqueueUniqueWork(
                listOf("driver-sync", scope ?: "all", date ?: "-", routeId ?: "-").joinToString("-"),
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
