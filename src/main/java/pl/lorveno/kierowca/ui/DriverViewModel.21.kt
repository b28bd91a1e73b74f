package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.data.upload.PhotoUploadOutbox

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DriverRepository(application)
    private val syncRepository = DriverSyncRepository(application)
    private val photoUploadOutbox = PhotoUploadOutbox(
        context = application,
        repository = repository,
    )
    private val _state = MutableStateFlow(
        DriverUiState(
            isOnline = isConnected(application),
            serverUrl = repository.configuredServerUrl(),
            pendingPhotoUploads = photoUploadOutbox.snapshot(),
            autoPhotoUploadEnabled = photoUploadOutbox.autoSubmitEnabled(),
        ),
    )
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    // Removes a photo upload: a local one is only discarded from the outbox, a confirmed
    // one is deleted on the server (online only) and the selected route is reloaded.
    fun deletePhotoUpload(upload: PhotoUploadEntity) {
        // Without a selected route nothing happens, not even a purely local discard.
        val route: DriverRouteDto = _state.value.selectedRoute ?: return
        val serverPhotoId = confirmedUploadServerPhotoId(upload.status, upload.serverPhotoId)
        if (serverPhotoId == null) {
            // An upload that has no server id and cannot be discarded locally is ignored without
            // any message.
            if (canDiscardLocalPhotoUpload(upload.status, upload.serverPhotoId)) {
                viewModelScope.launch {
                    _state.update { state ->
                        state.copy(
                            deletingPhotoIds = state.deletingPhotoIds + upload.clientRequestId,
                            errorMessage = null,
                        )
                    }
                    runCatching {
                        photoUploadOutbox.discard(upload.clientRequestId)
                    }.onFailure { error ->
                        _state.update { state -> state.withApiError(error) }
                    }
                    _state.update { state ->
                        state.copy(deletingPhotoIds = state.deletingPhotoIds - upload.clientRequestId)
                    }
                }
            }
            return
        }
        // Reads the last known connectivity flag, so an offline state blocks the request before
        // any network call.
        if (!_state.value.isOnline) {
            _state.update {
                it.copy(errorMessage = "Usunięcie wysłanego zdjęcia wymaga połączenia z internetem.")
            }
            return
        }
        viewModelScope.launch {
            _state.update { state ->
                state.copy(
                    deletingPhotoIds = state.deletingPhotoIds + serverPhotoId,
                    errorMessage = null,
                )
            }
            // The server delete runs before the outbox entry is discarded, so a failed request
            // keeps the entry and the photo can be retried.
            runCatching {
                repository.deletePhoto(serverPhotoId)
                photoUploadOutbox.discard(upload.clientRequestId)
                val detail = syncRepository.route(route.id).value
                // Gets the freshly fetched route rather than the captured one, so it matches what
                // the server now reports.
                photoUploadOutbox.discardConfirmedServerPhotos(detail.route)
                _state.update { state ->
                    state.copy(
                        selectedRoute = detail.route,
                        routes = state.routes.map {
                            // Keeps the route list consistent with the reloaded selected route.
                            if (it.id == route.id) detail.route else it
                        },
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                _state.update { state -> state.withApiError(error) }
            }
            // Runs after success or failure, so the in-progress marker never sticks. Server
            // deletes are keyed by serverPhotoId, local discards by clientRequestId.
            _state.update { state ->
                state.copy(deletingPhotoIds = state.deletingPhotoIds - serverPhotoId)
            }
        }
    }

}
