package pl.lorveno.kierowca.data.upload

import kotlin.math.abs
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.driverLifecycleStatus

/**
 * True only when the server already shows this action: the lifecycle status has reached it, the
 * weight matches, the trimmed notes match (blank counts as none), and every local photo id is
 * present.
 */
fun routeActionMatchesServer(
    action: RouteActionEntity,
    photoClientRequestIds: List<String>,
    serverRoute: DriverRouteDto,
): Boolean {
    val lifecycle = serverRoute.driverLifecycleStatus()
    val statusMatches = when (action.action) {
        // True here means the server has not yet reached the state this action produces. Unknown
        // action types also count as not applied.
        RouteActionType.Start -> lifecycle !in setOf("W TRAKCIE", "ZAKOŃCZONA")
        RouteActionType.Finish -> lifecycle != "ZAKOŃCZONA"
        else -> true
    }
    if (statusMatches) return false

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
    val weightMatches = when {
        action.weight == null && serverWeight == null -> true
        action.weight == null || serverWeight == null -> false
        else -> abs(action.weight - serverWeight) < 0.0005
    }
    val notesMatch = action.notes.normalizedNotesForReconciliation() == serverNotes.normalizedNotesForReconciliation()

    val serverPhotoIds = serverRoute.photos
        .mapNotNull { it.clientRequestId?.trim()?.takeIf(String::isNotBlank) }
        .toHashSet()
    // Extra photos on the server are ignored, and an empty local list always matches.
    val photosMatch = photoClientRequestIds.all { it in serverPhotoIds }
    return weightMatches && notesMatch && photosMatch
}

fun routeActionWasSuperseded(
    action: RouteActionEntity,
    hasConfirmedFinishAfter: Boolean,
    serverRoute: DriverRouteDto,
): Boolean {
    return action.action == RouteActionType.Finish
        && hasConfirmedFinishAfter
        && serverRoute.driverLifecycleStatus() == "ZAKOŃCZONA"
}

fun routeActionConflictMessage(message: String, serverRoute: DriverRouteDto?): String {
    // Without a route or a lifecycle status, the message is returned unchanged.
    if (serverRoute == null) return message
    val lifecycleStatus = serverRoute.driverLifecycleStatus() ?: return message
    val operationalDetail = serverRoute.operationalStatus?.takeIf(String::isNotBlank)?.let { ", status operacyjny: $it" }.orEmpty()
    return "$message Status kursu na serwerze: $lifecycleStatus$operationalDetail. Dane w telefonie pozostają zachowane."
}

private fun String?.normalizedNotesForReconciliation(): String? =
    this?.trim()?.takeIf(String::isNotEmpty)

fun routeActionPrerequisiteState(
    action: RouteActionEntity,
    precedingStart: RouteActionEntity?,
): RouteActionPrerequisiteState {
    // Start actions, and finish actions with no local start, depend on nothing.
    if (action.action != RouteActionType.Finish || precedingStart == null) return RouteActionPrerequisiteState.Ready
    return when (precedingStart.status) {
        RouteActionStatus.Confirmed -> RouteActionPrerequisiteState.Ready
        RouteActionStatus.FailedPermanent,
        RouteActionStatus.FailedConflict,
        -> RouteActionPrerequisiteState.Failed
        else -> RouteActionPrerequisiteState.Waiting
    }
}
