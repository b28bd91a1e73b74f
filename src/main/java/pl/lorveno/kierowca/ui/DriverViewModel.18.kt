package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.upload.RouteActionOutbox

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(DriverUiState())
    private val routeActionOutbox = RouteActionOutbox(application)
    private val outbox = UploadOutbox(application)
    private val pendingFileStore = PendingFileStore(application)
    private val appSync = DriverAppSync(application, outbox)

    fun updateRouteStageWeight(value: String) {
        // Keep only digits and decimal separators, at most 8 characters.
        val cleaned = value.filter { it.isDigit() || it == ',' || it == '.' }.take(8)
        // Filtering happens before truncation. For example, "1 250,5 kg" becomes "1250,5".
        _state.update { it.copy(routeStageWeightKg = cleaned) }
    }

    fun updateRouteStageNotes(value: String) {
        _state.update { it.copy(routeStageNotes = normalizeRouteStageNotes(value)) }
    }

    fun toggleRouteStageStep(stepId: String, completed: Boolean) {
        _state.update { state ->
            state.copy(
                routeStageCompletedStepIds = if (completed) {
                    state.routeStageCompletedStepIds + stepId
                } else {
                    state.routeStageCompletedStepIds - stepId
                }
            )
        }
    }

    fun correctFailedRouteAction() {
        // Visible actions come first, so when an id is in both lists, distinctBy keeps the visible
        // copy. Only the newest permanent failure is handled, and nothing happens if there is
        // none.
        val action = (_state.value.visibleRouteActions + _state.value.routeActions)
            .distinctBy { it.clientActionId }
            .filter { it.status == "FAILED_PERMANENT" }
            .maxByOrNull { it.createdAtEpochMillis }
            ?: return
        viewModelScope.launch {
            // Steps run in order and stop at the first exception. Proof files already deleted stay
            // deleted, and the error goes into state instead of crashing the scope.
            runCatching {
                pendingFileStore.delete(action.proofPaths)
                appSync.cancelAndMarkProjectionDirty(action.clientActionId)
                appSync.enqueueWithForcedSnapshot()
            }.onSuccess {
                _state.update { it.copy(error = null) }
            }.onFailure { error -> _state.update { it.withApiError(error) } }
        }
    }

    fun retryConflictedRouteAction() {
        // This picks the newest conflicted action, as above. The status message is set only after
        // the outbox retry succeeds.
        val action = (_state.value.visibleRouteActions + _state.value.routeActions)
            .distinctBy { it.clientActionId }
            .filter { it.status == "FAILED_CONFLICT" }
            .maxByOrNull { it.createdAtEpochMillis }
            ?: return
        viewModelScope.launch {
            runCatching {
                routeActionOutbox.retry(action.clientActionId)
            }.onSuccess {
                _state.update {
                    it.copy(
                        fleetSnapshotStatus = "Ponawiam wysy\u0142anie zapisanych danych.",
                        error = null
                    )
                }
            }.onFailure { error -> _state.update { it.withApiError(error) } }
        }
    }

    fun submitStartRoute() = submitRouteStage("loading")

    fun submitFinishRoute() = submitRouteStage("unloading")
}
