package pl.lorveno.kierowca.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.PhotoUploadMetadata
import pl.lorveno.kierowca.data.upload.PhotoUploadOutbox

class DriverViewModel(
    application: Application,
    private val repository: DriverRepository
) : AndroidViewModel(application) {
    private val photoUploadOutbox = PhotoUploadOutbox(application, repository)
    private val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    fun uploadPhoto(
        uri: Uri,
        source: String,
        metadata: PhotoUploadMetadata = PhotoUploadMetadata(),
        stage: String,
        workflowStepId: String? = null,
        workflowDocumentId: String? = null
    ): Job? {
        // The route and workflow are read once here, so the upload keeps this route and workflow
        // version even if the selection changes before the coroutine runs.
        val current = _state.value
        val route = current.selectedRoute ?: return null
        val workflow = current.routeWorkflow
        if (!routeIsActiveToday(route, current.selectedDate)) {
            _state.update {
                it.copy(errorMessage = "Zdjęcia możesz dodać tylko w zaplanowanym zakresie kursu.")
            }
            return null
        }
        // A fresh random id lets the cleanup below remove only this placeholder when several
        // uploads of the same route or URI are in flight.
        val upload = PreparingPhotoUpload(
            id = UUID.randomUUID().toString(),
            routeId = route.id,
            uri = uri,
            stage = stage,
            workflowStepId = workflowStepId,
            workflowDocumentId = workflowDocumentId
        )
        // The placeholder is added before the coroutine starts, so the UI shows the upload at
        // once.
        _state.update { it.copy(preparingPhotoUploads = it.preparingPhotoUploads + upload) }
        return viewModelScope.launch {
            try {
                // An enqueue failure becomes an API error in the state instead of being thrown;
                // the returned Job still completes normally.
                runCatching {
                    photoUploadOutbox.enqueue(
                        route.id,
                        uri,
                        source,
                        metadata,
                        stage,
                        workflow?.version,
                        workflowStepId,
                        workflowDocumentId
                    )
                }.onFailure { error ->
                    _state.update { it.withApiError(error) }
                }
            } finally {
                // The placeholder is dropped whether or not enqueueing succeeded.
                _state.update { st -> st.copy(preparingPhotoUploads = st.preparingPhotoUploads.filterNot { it.id == upload.id }) }
            }
        }
    }

    fun openStartRoute() {
        val current = _state.value
        val route = current.selectedRoute ?: return
        // The location check runs before the date check, so a missing permission is reported
        // first.
        if (routeStartRequiresLocationPermission(current.routeLocationMode, hasLocationPermission())) {
            _state.update {
                it.copy(errorMessage = "Lokalizacja jest wymagana, aby rozpocząć kurs.")
            }
            return
        }
        if (!canStartRouteFromDriverApp(route, current.selectedDate)) {
            _state.update {
                it.copy(errorMessage = "Załadunek nie jest dostępny poza zaplanowanym zakresem kursu.")
            }
            return
        }
        // With no workflow, the start screen is skipped and the driver goes straight to weight
        // entry when only the weight requirement is visible.
        val screen = if (current.routeWorkflow != null) {
            DriverScreen.StartRoute
        } else if (!routeStageRequirementIsVisible(current.loadingPhotoRequirement) &&
            routeStageRequirementIsVisible(current.loadingWeightRequirement)
        ) {
            DriverScreen.LoadingWeight
        } else {
            DriverScreen.StartRoute
        }
        _state.update {
            it.copy(
                screen = screen,
                weightInput = "",
                notesInput = route.loadingNotes.orEmpty(),
                selectedOptions = emptySet(),
                apiIssue = null,
                errorMessage = null
            )
        }
    }

    fun openLoadingWeight() {
        val current = _state.value
        val route = current.selectedRoute ?: return
        // Photos already on the route and usable uploads still in progress both count toward the
        // loading requirement; a non-null result is the error message shown.
        val blocker = loadingPhotosSubmitBlocker(
            submittedPhotos = routePhotosForStage(route.photos, "loading").size,
            readyUploads = routeStageUsableUploads(current.photoUploads.filter { normalizedRoutePhotoStage(it.stage) == "loading" }).size,
            loadingRequirement = current.loadingPhotoRequirement
        )
        if (blocker != null) {
            _state.update {
                it.copy(errorMessage = blocker)
            }
            return
        }
        // Notes and selected options are kept from the start screen; only the weight is prefilled,
        // empty when none is recorded.
        _state.update {
            it.copy(
                screen = DriverScreen.LoadingWeight,
                weightInput = route.loadingWeight?.toString().orEmpty(),
                apiIssue = null,
                errorMessage = null
            )
        }
    }

    fun openFinishRoute() {
        val current = _state.value
        val route = current.selectedRoute ?: return
        if (!canFinishRouteFromDriverApp(route, current.selectedDate)) {
            _state.update {
                it.copy(errorMessage = "Rozładunek jest dostępny w dniu zaplanowanego rozładunku.")
            }
            return
        }
        _state.update {
            it.copy(
                screen = DriverScreen.FinishRoute,
                weightInput = route.unloadingWeight?.toString().orEmpty(),
                notesInput = route.unloadingNotes.orEmpty(),
                selectedOptions = emptySet(),
                apiIssue = null,
                errorMessage = null
            )
        }
    }

}
