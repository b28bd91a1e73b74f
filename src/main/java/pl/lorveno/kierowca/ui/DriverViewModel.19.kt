package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.tracking.ActiveRouteTrackingService

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(DriverUiState())

    /**
     * Validates and records a loading or unloading stage for the selected route. Validation errors
     * are written to actionError and return before any work is launched. Any stage other than
     * "loading" is checked as unloading.
     */
    private fun submitRouteStage(stage: String) {
        // A single snapshot is read once, so the coroutine below uses the online flag, workflow
        // version and step ids as they were at submit time.
        val snapshot = _state.value
        val route = snapshot.selectedRoute ?: return
        // The permission check runs before the schedule check, so a missing permission is the
        // error shown even when the route is also out of range.
        if (
            stage == "loading" &&
            routeStartRequiresLocationPermission(
                mode = snapshot.routeLocationMode,
                hasLocationPermission = hasLocationPermission(),
            )
        ) {
            _state.update {
                it.copy(
                    actionError = "Lokalizacja jest wymagana, aby rozpocząć kurs.",
                )
            }
            return
        }
        val routeStageAllowed = if (stage == "loading") {
            canStartRouteFromDriverApp(route, snapshot.selectedDate)
        } else {
            canFinishRouteFromDriverApp(route, snapshot.selectedDate)
        }
        if (!routeStageAllowed) {
            _state.update {
                it.copy(
                    actionError = if (stage == "loading") {
                        "Załadunek nie jest dostępny poza zaplanowanym zakresem kursu."
                    } else {
                        "Rozładunek jest dostępny w dniu zaplanowanego rozładunku."
                    },
                )
            }
            return
        }
        val driver = snapshot.driver
        val requirement = when (stage) {
            "loading" -> snapshot.loadingPhotoRequirement
            else -> snapshot.unloadingPhotoRequirement
        }
        val weightRequirement = when (stage) {
            "loading" -> snapshot.loadingWeightRequirement
            else -> snapshot.unloadingWeightRequirement
        }
        // Weight is sent only when its requirement is visible. Otherwise null is enqueued even if
        // text was typed.
        val weightTons = if (routeStageRequirementIsVisible(weightRequirement)) {
            parseRouteWeightTons(snapshot.routeStageWeightText)
        } else {
            null
        }
        // Blank notes become null rather than an empty string.
        val notes = snapshot.routeStageNotesText.normalizeRouteStageNotes().trim().ifBlank { null }
        val uiPhotos = routePhotosForStage(route.photos, stage)
        val uiPhotoCount = uiPhotos.size
        // Only this stage's uploads count, and only those routeStageUsableUploads keeps.
        val uploadedQueuedPhotoIds = snapshot.photoUploads
            .filter { normalizedRoutePhotoStage(it.stage) == stage }
            .routeStageUsableUploads()
        val uploadedQueuedPhotoCount = uploadedQueuedPhotoIds.size
        val workflowBlocker = snapshot.routeWorkflow?.let { workflow ->
            routeWorkflowSubmitBlocker(
                workflow = workflow,
                stage = stage,
                completedStepIds = snapshot.routeStageCompletedStepIds,
                weightText = snapshot.routeStageWeightText,
                uiPhotos = uiPhotos,
                uploads = uploadedQueuedPhotoIds,
            )
        }
        // With a workflow only its own blocker applies.
        val blocker = if (snapshot.routeWorkflow != null) {
            workflowBlocker
        } else if (stage == "loading") {
            loadingWeightSubmitBlocker(
                weightText = snapshot.routeStageWeightText,
                serverPhotoCount = uiPhotoCount,
                queuedPhotoCount = uploadedQueuedPhotoCount,
                weightRequirement = weightRequirement,
                photoRequirement = requirement,
            )
        } else {
            routeStageSubmitBlocker(
                weightText = snapshot.routeStageWeightText,
                serverPhotoCount = uiPhotoCount,
                queuedPhotoCount = uploadedQueuedPhotoCount,
                weightRequirement = weightRequirement,
                photoRequirement = requirement,
            )
        }
        if (blocker != null) {
            _state.update { it.copy(actionError = blocker) }
            return
        }
        // Without a workflow and with a hidden photo requirement, no photo ids are sent, even if
        // photos exist.
        val photoClientRequestIds = if (
            snapshot.routeWorkflow == null &&
            !routeStageRequirementIsVisible(requirement)
        ) {
            // The server photos and queued uploads are merged, trimmed, stripped of blanks and
            // deduplicated. For example, ["a", " a"] plus ["a", "b"] gives ["a", "b"].
            emptyList()
        } else {
            (
                uiPhotos.mapNotNull { photo -> photo.clientRequestId } +
                    uploadedQueuedPhotoIds.map { upload -> upload.clientRequestId }
                )
                .map { it.trim() }
                .filter(String::isNotBlank)
                .distinct()
        }
        // This runs after the blocker check. It still stops submission when the photos counted
        // above carry no usable clientRequestId.
        if (routeStageRequirementIsRequired(requirement) && photoClientRequestIds.isEmpty()) {
            _state.update {
                it.copy(
                    actionError = "Zdjęcie musi mieć lokalny identyfikator synchronizacji.",
                )
            }
            return
        }

        // actionInProgress is set only once validation passes and is cleared after both success
        // and failure.
        viewModelScope.launch {
            _state.update {
                it.copy(
                    actionInProgress = true,
                    actionError = null,
                    actionStatusMessage = null,
                )
            }
            runCatching {
                // Other stages leave the route unchanged.
                if (stage != "loading" && stage != "unloading") return@runCatching route
                val workflow = snapshot.routeWorkflow
                if (stage == "loading") {
                    // The action is queued before the route is changed locally. If enqueueing
                    // throws, the state is not updated and the error goes to onFailure.
                    routeActionOutbox.enqueueStart(
                        offlineId = route.id,
                        weightTons = weightTons,
                        photoClientRequestIds = photoClientRequestIds,
                        notes = notes,
                        expectedUpdatedAt = workflow?.version,
                        completedChecklistStepIds = snapshot.routeStageCompletedStepIds.toList(),
                    )
                    route.copy(
                        statusLabel = "W TRAKCIE",
                        tripStatus = "W TRAKCIE",
                        loadingWeightTons = weightTons,
                        loadingNotes = notes,
                        status = "active",
                        photos = route.safePhotos(),
                    )
                } else {
                    routeActionOutbox.enqueueFinish(
                        offlineId = route.id,
                        weightTons = weightTons,
                        photoClientRequestIds = photoClientRequestIds,
                        notes = notes,
                        expectedUpdatedAt = workflow?.version,
                        completedChecklistStepIds = snapshot.routeStageCompletedStepIds.toList(),
                    )
                    route.copy(
                        statusLabel = "ZAKOŃCZONA",
                        tripStatus = "ZAKOŃCZONA",
                        unloadingWeightTons = weightTons,
                        unloadingNotes = notes,
                        status = "finished",
                        tripClosedAt = Instant.now().toString(),
                        photos = route.safePhotos(),
                    )
                }
            }.mapCatching { updatedRoute ->
                _state.update { current ->
                    current.copy(
                        screen = DriverScreen.Detail,
                        routes = current.routes.map { if (it.id == route.id) updatedRoute else it },
                        selectedRoute = updatedRoute,
                        routeStageWeightText = "",
                        routeStageNotesText = "",
                        routeStageCompletedStepIds = emptySet(),
                        actionError = null,
                        actionStatusMessage = when {
                            // The wording depends on the snapshot's online flag, not on the
                            // current connectivity.
                            stage == "loading" && snapshot.isOnline ->
                                "Potwierdzam załadunek z serwerem."
                            stage == "loading" -> "Załadunek zapisano w telefonie. Wyślemy go po odzyskaniu internetu."
                            snapshot.isOnline ->
                                "Potwierdzam rozładunek z serwerem."
                            else -> "Rozładunek zapisano w telefonie. Wyślemy go po odzyskaniu internetu."
                        },
                    )
                }
                // Tracking starts only for loading, with a known driver and after the route shows
                // as active. An exception here is caught by mapCatching and reported through
                // onFailure.
                if (
                    stage == "loading" &&
                    driver != null &&
                    shouldTrackRouteLocation(
                        selectedMode = snapshot.routeLocationMode,
                        fallbackEnabled = snapshot.routeLocationEnabled,
                        hasPermission = hasLocationPermission(),
                    )
                ) {
                    ActiveRouteTrackingService.start(
                        context = getApplication(),
                        route = updatedRoute,
                        driver = driver,
                        progressNotificationEnabled = snapshot.routeProgressNotificationEnabled,
                    )
                }
                // Unloading stops tracking regardless of the location mode.
                if (stage == "unloading") {
                    ActiveRouteTrackingService.stop(getApplication())
                }
            }.onFailure { error ->
                reportHandledException(
                    operation = "submit_route_stage",
                    throwable = error,
                    keys = mapOf("route_id" to route.id, "stage" to stage),
                )
                _state.update { it.withApiError(error) }
            }
            _state.update { it.copy(actionInProgress = false) }
        }
    }

}
