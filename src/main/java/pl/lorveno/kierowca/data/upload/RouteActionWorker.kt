/*
 * Delivers one queued route action to the server and reconciles the outcome with the local outbox
 * row. doWork loads the row named in the input data, holds a finish back until its earlier start
 * is confirmed, waits for the action's photos, then sends the start or finish request. On success
 * it marks the row confirmed, caches the returned route and schedules a route sync. On a conflict
 * it fetches the server route and, when that already reflects the action, treats the action as
 * confirmed. The top-level functions hold the matching, supersession, message and prerequisite
 * rules as plain functions of entities and server routes.
 */
package pl.lorveno.kierowca.data.upload

import kotlin.math.abs
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.driverLifecycleStatus
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.model.FinishRouteBody
import pl.lorveno.kierowca.data.model.RouteActionResponse
import pl.lorveno.kierowca.data.model.StartRouteBody
import pl.lorveno.kierowca.data.rethrowIfCancellation
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.data.sync.NetworkMonitor
import pl.lorveno.kierowca.diagnostics.AppDiagnostics
import pl.lorveno.kierowca.sync.DriverSyncWorker

/**
 * Decides whether the server route already reflects this action. First, the lifecycle status must
 * have reached the action's stage: a start matches once it is "W TRAKCIE" or "ZAKOŃCZONA", and a
 * finish only at "ZAKOŃCZONA". Any other action type never matches. After that, the weight,
 * trimmed notes and photos must all agree.
 */
fun routeActionMatchesServer(
    action: RouteActionEntity,
    photoClientRequestIds: List<String>,
    serverRoute: DriverRouteDto,
): Boolean {
    val lifecycle = serverRoute.driverLifecycleStatus()
    val serverStatusNotReached = when (action.action) {
        RouteActionType.Start -> lifecycle !in setOf("W TRAKCIE", "ZAKOŃCZONA")
        RouteActionType.Finish -> lifecycle != "ZAKOŃCZONA"
        else -> true
    }
    if (serverStatusNotReached) return false

    val serverWeight = when (action.action) {
        RouteActionType.Start -> serverRoute.loadingWeight
        RouteActionType.Finish -> serverRoute.unloadingWeight
        else -> null
    }
    val serverNotes = when (action.action) {
        RouteActionType.Start -> serverRoute.loadingNotes
        RouteActionType.Finish -> serverRoute.unloadingNotes
        else -> null
    }
    // Two absent weights count as a match, but one absent weight does not. Otherwise the weights
    // match within 0.0005, so 12.3 against 12.3004 matches but 12.3 against 12.301 does not.
    val weightMatches = when {
        action.weight == null && serverWeight == null -> true
        action.weight == null || serverWeight == null -> false
        else -> abs(action.weight - serverWeight) < 0.0005
    }
    val notesMatch = action.notes.normalizedNotesForReconciliation() == serverNotes.normalizedNotesForReconciliation()

    // Every local photo ID must appear among the server's non-blank trimmed client request IDs;
    // extra server photos are ignored, and an empty local list always matches.
    val serverPhotoIds = serverRoute.photos
        .mapNotNull { it.clientRequestId?.trim()?.takeIf(String::isNotBlank) }
        .toHashSet()
    val photosMatch = photoClientRequestIds.all { it in serverPhotoIds }
    return weightMatches && notesMatch && photosMatch
}

/**
 * True only for a finish when the caller reports a confirmed later finish on the same route and
 * the server shows the route as ZAKOŃCZONA.
 */
fun routeActionWasSuperseded(
    action: RouteActionEntity,
    hasConfirmedFinishAfter: Boolean,
    serverRoute: DriverRouteDto,
): Boolean {
    return action.action == RouteActionType.Finish
        && hasConfirmedFinishAfter
        && serverRoute.driverLifecycleStatus() == "ZAKOŃCZONA"
}

/**
 * Without a server route or a lifecycle status, the message is returned unchanged. Otherwise the
 * server status is appended, followed by the operational status when it is non-blank.
 */
fun routeActionConflictMessage(message: String, serverRoute: DriverRouteDto?): String {
    if (serverRoute == null) return message
    val lifecycleStatus = serverRoute.driverLifecycleStatus() ?: return message
    val operationalDetail = serverRoute.operationalStatus?.takeIf(String::isNotBlank)?.let { ", status operacyjny: $it" }.orEmpty()
    return "$message Status kursu na serwerze: $lifecycleStatus$operationalDetail. Dane w telefonie pozostają zachowane."
}

private fun String?.normalizedNotesForReconciliation(): String? =
    this?.trim()?.takeIf(String::isNotEmpty)

/**
 * Only a finish with a known earlier start can be held back. A confirmed start makes it Ready, a
 * permanently failed or conflicting start makes it Failed, and any other start status keeps it
 * Waiting. Starts, and finishes with no earlier start, are always Ready.
 */
fun routeActionPrerequisiteState(
    action: RouteActionEntity,
    precedingStart: RouteActionEntity?,
): RouteActionPrerequisiteState {
    if (action.action != RouteActionType.Finish || precedingStart == null) return RouteActionPrerequisiteState.Ready
    return when (precedingStart.status) {
        RouteActionStatus.Confirmed -> RouteActionPrerequisiteState.Ready
        RouteActionStatus.FailedPermanent,
        RouteActionStatus.FailedConflict,
        -> RouteActionPrerequisiteState.Failed
        else -> RouteActionPrerequisiteState.Waiting
    }
}

class RouteActionWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    private val database = DriverDatabase.get(appContext)
    private val dao = database.routeActionDao()
    private val photoDao = database.photoUploadDao()
    private val repository = DriverRepository(appContext)
    private val syncRepository = DriverSyncRepository(appContext, repository)
    private val gson = Gson()

    override suspend fun doWork(): Result {
        // Besides the job's connected-network constraint, this returns retry whenever
        // NetworkMonitor does not report the current network as validated.
        if (!NetworkMonitor(applicationContext).isCurrentlyValidated()) return Result.retry()
        val clientActionId = inputData.getString(KEY_CLIENT_ACTION_ID) ?: return Result.failure()
        val action = dao.find(clientActionId) ?: return Result.failure()
        // A job rerun after REPLACE or a retry may find the row already confirmed; it then ends
        // successfully without sending again.
        if (action.status == RouteActionStatus.Confirmed) return Result.success()
        val priorStart = if (action.action == RouteActionType.Finish) {
            dao.latestStartBefore(action.routeId, action.createdAtEpochMillis)
        } else {
            null
        }
        when (
            routeActionPrerequisiteState(
                action,
                priorStart
            )
        ) {
            // While the start is still unresolved, the finish stays Pending with an explanatory
            // message and is retried; a successful start also re-enqueues it directly.
            RouteActionPrerequisiteState.Waiting -> {
                dao.updateStatus(
                    clientActionId,
                    RouteActionStatus.Pending,
                    "Czekam na potwierdzenie rozpoczęcia kursu.",
                    0
                )
                return Result.retry()
            }
            RouteActionPrerequisiteState.Failed -> {
                dao.updateStatus(
                    clientActionId,
                    RouteActionStatus.FailedConflict,
                    "Najpierw trzeba potwierdzić rozpoczęcie kursu.",
                    0
                )
                return Result.failure()
            }
            RouteActionPrerequisiteState.Ready -> Unit
        }

        // Photos missing from the local photo table are skipped, so only locally known photos can
        // block or delay the send. Any permanently failed photo fails the action, and any other
        // unconfirmed photo moves it to WaitingForPhotos and retries.
        val requiredPhotoIds = photoClientRequestIds(action)
        val photos = requiredPhotoIds.mapNotNull { photoDao.find(it) }
        if (photos.any { it.status == PhotoUploadStatus.FailedPermanent.storageValue }) {
            dao.updateStatus(
                clientActionId,
                RouteActionStatus.FailedPermanent,
                "Wymagane zdjęcie nie zostało wysłane. Popraw zdjęcie i ponów potwierdzenie etapu.",
                0
            )
            return Result.failure()
        }
        if (photos.isNotEmpty() && photos.any { it.status != PhotoUploadStatus.Confirmed.storageValue }) {
            dao.updateStatus(
                clientActionId,
                RouteActionStatus.WaitingForPhotos,
                "Czekam na wysłanie zdjęć etapu.",
                0
            )
            return Result.retry()
        }

        // The row is marked Syncing before the request; this is the only status update here that
        // passes 1 as its last argument.
        dao.updateStatus(
            clientActionId,
            RouteActionStatus.Syncing,
            null,
            1
        )
        return runCatching {
            val response = sendAction(action, requiredPhotoIds)
            // A confirmed finish also calls confirmSupersededFinishes with the route and this
            // action's creation time. The returned route is then cached, and a sync for its date
            // is queued.
            dao.updateStatus(clientActionId, RouteActionStatus.Confirmed, null, 0)
            if (action.action == RouteActionType.Finish) {
                dao.confirmSupersededFinishes(action.routeId, action.createdAtEpochMillis)
            }
            syncRepository.cacheConfirmedRoute(response.route, response.route.routeDate)
            DriverSyncWorker.enqueue(applicationContext, response.route.routeDate, response.route.id)
            // After a confirmed start, finishes created later that are still unconfirmed are
            // rescheduled; REPLACE restarts them now instead of letting them wait out their
            // backoff.
            if (action.action == RouteActionType.Start) {
                val outbox = RouteActionOutbox(applicationContext)
                dao.unconfirmedFinishesAfter(action.routeId, action.createdAtEpochMillis).forEach {
                    outbox.enqueueWorker(it.clientActionId)
                }
            }
            Result.success()
        }.getOrElse { error ->
            error.rethrowIfCancellation()
            val mappedError = ApiErrorMapper.map(error)
            // On a conflict, fetch the server's view of the route to see whether the action already took effect.
            val serverRoute = if (mappedError.kind == ApiErrorKind.Conflict) {
                runCatching { repository.route(action.routeId).route }.getOrNull()
            } else {
                null
            }
            AppDiagnostics.reportNonFatal(
                error,
                "route_action_worker",
                mapOf(
                    "client_action_id" to clientActionId,
                    "route_id" to action.routeId,
                    "route_action" to action.action,
                    "api_error_kind" to mappedError.kind.name,
                    "api_error_code" to mappedError.code,
                    "api_status_code" to mappedError.statusCode,
                    "retryable" to mappedError.retryable,
                    "server_route_status" to serverRoute?.driverLifecycleStatus(),
                )
            )
            // This is only checked for finishes, so a start is never treated as superseded.
            val laterFinishConfirmed = action.action == RouteActionType.Finish &&
                dao.hasConfirmedFinishAfter(action.routeId, action.createdAtEpochMillis)
            // When the fetched server route already shows the action's effect, the action is
            // confirmed locally just as after a successful send, and the fetched route is used for
            // the cache and the sync.
            if (serverRoute != null && (
                    routeActionMatchesServer(action, requiredPhotoIds, serverRoute) ||
                        routeActionWasSuperseded(action, laterFinishConfirmed, serverRoute)
                    )
            ) {
                dao.updateStatus(clientActionId, RouteActionStatus.Confirmed, null, 0)
                if (action.action == RouteActionType.Finish) {
                    dao.confirmSupersededFinishes(action.routeId, action.createdAtEpochMillis)
                }
                syncRepository.cacheConfirmedRoute(serverRoute, serverRoute.routeDate)
                DriverSyncWorker.enqueue(applicationContext, serverRoute.routeDate, serverRoute.id)
                return Result.success()
            }

            // A conflict becomes FailedConflict even when it is retryable; other errors split on
            // the mapper's retryable flag. The stored message includes the server status whenever
            // a route was fetched.
            val status = when {
                mappedError.kind == ApiErrorKind.Conflict -> RouteActionStatus.FailedConflict
                mappedError.retryable -> RouteActionStatus.FailedRetryable
                else -> RouteActionStatus.FailedPermanent
            }
            val message = routeActionConflictMessage(
                mappedError.message,
                serverRoute
            )
            dao.updateStatus(
                clientActionId,
                status,
                message,
                0
            )
            // Retryable errors are retried, except authentication errors, which end the job with
            // failure.
            if (mappedError.retryable && mappedError.kind != ApiErrorKind.Auth) Result.retry() else Result.failure()
        }
    }

    /**
     * Builds the start or finish request from the stored row. It carries the row's client action
     * ID, weight, occurredAt and notes together with the parsed step IDs. An unknown action type
     * throws, and the caller's error handling maps and records that exception.
     */
    private suspend fun sendAction(
        action: RouteActionEntity,
        photoClientRequestIds: List<String>
    ): RouteActionResponse {
        return when (action.action) {
            RouteActionType.Start -> repository.startRoute(
                action.routeId,
                StartRouteBody(
                    clientActionId = action.clientActionId,
                    loadingWeight = action.weight,
                    occurredAt = action.occurredAt,
                    photoClientRequestIds = photoClientRequestIds,
                    loadingNotes = action.notes,
                    workflowVersion = action.workflowVersion,
                    completedStepIds = completedStepIds(action),
                )
            )
            RouteActionType.Finish -> repository.finishRoute(
                action.routeId,
                FinishRouteBody(
                    clientActionId = action.clientActionId,
                    unloadingWeight = action.weight,
                    occurredAt = action.occurredAt,
                    photoClientRequestIds = photoClientRequestIds,
                    unloadingNotes = action.notes,
                    workflowVersion = action.workflowVersion,
                    completedStepIds = completedStepIds(action),
                )
            )
            else -> error("Nieznana akcja kursu: ${action.action}")
        }
    }

    /**
     * Parses the stored JSON array, treating null or unparseable JSON as empty, then trims, drops
     * blanks and deduplicates, so ["a", " a ", ""] becomes ["a"].
     */
    private fun photoClientRequestIds(action: RouteActionEntity): List<String> =
        runCatching { gson.fromJson(action.photoClientRequestIdsJson, Array<String>::class.java)?.toList().orEmpty() }
            .getOrDefault(emptyList())
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Uses the same parsing and cleanup as photoClientRequestIds, applied to the completed step
     * IDs.
     */
    private fun completedStepIds(action: RouteActionEntity): List<String> =
        runCatching { gson.fromJson(action.completedStepIdsJson, Array<String>::class.java)?.toList().orEmpty() }
            .getOrDefault(emptyList())
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    companion object {
        const val KEY_CLIENT_ACTION_ID = "clientActionId"
        // The unique work name ties every job for one action together, which lets the outbox
        // replace or cancel them by action ID.
        fun uniqueWorkName(clientActionId: String) = "route-action-$clientActionId"
    }
}
