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
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.data.upload.PhotoUploadOutbox

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DriverRepository(application, CrashReporter(application))
    private val syncRepository = DriverSyncRepository(application)
    private val photoUploadOutbox = PhotoUploadOutbox(syncRepository, repository, CrashReporter(application))
    private val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    fun completeSelectedRoute() {
        val inspectorState = _state.value
        val selected = inspectorState.selectedRoute ?: return
        // Ignores repeat taps while a completion is already in flight, so the route is not
        // completed twice.
        if (inspectorState.completingRoute) return
        if (!inspectorState.isOnline) {
            _state.update { it.copy(error = "Ta operacja zako\u0144czenia kursu wymaga po\u0142\u0105czenia z internetem.") }
            return
        }
        // Offline and date checks run before launching, so a refusal only sets an error and never
        // toggles completingRoute.
        if (!selected.canCompleteRouteFromDriverApp(inspectorState.selectedDate)) {
            _state.update { it.copy(error = "Zako\u0144czenie kursu jest dost\u0119pne w dniu zaplanowanego roz\u0142adunku.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(completingRoute = true, error = null, successMessage = null) }
            try {
                val completed = repository.completeRoute(selected.id)
                // Caching must happen before the read-back below, or that read would not find the
                // newly completed route.
                syncRepository.cacheConfirmedRoute(completed.route, _state.value.selectedDate)
                // Prefer the freshly cached server copy; fall back to the completion response.
                val canonical = runCatching { syncRepository.route(selected.id) }.getOrNull()
                    ?.takeIf { !it.stale }?.value?.route ?: completed.route
                // Runs after the canonical route is chosen, so the outbox compares against the
                // photos the server confirmed.
                photoUploadOutbox.discardConfirmedServerPhotos(canonical)
                _state.update { current ->
                    current.copy(
                        selectedRoute = canonical,
                        routes = current.routes.map { if (it.id == selected.id) canonical else it },
                        successMessage = "Kurs zako\u0144czony",
                        error = null,
                    )
                }
            } catch (throwable: Throwable) {
                // Clears any earlier success message so a failed attempt never shows alongside it.
                _state.update { withApiError(it, throwable).copy(successMessage = null) }
            } finally {
                // Runs on success, failure and cancellation, so the completing flag is always
                // released.
                _state.update { it.copy(completingRoute = false) }
            }
        }
    }

    fun openPhoto(photo: RoutePhotoDto) {
        _state.update { it.copy(screen = DriverScreen.Photo, selectedPhoto = photo) }
    }

    fun openRouteFromNotification(routeId: String?, target: String? = null) {
        if (routeId.isNullOrBlank()) return
        // Any target other than "finish", including null, opens the detail screen.
        openRouteWithTarget(routeId, if (target == "finish") DriverScreen.FinishRoute else DriverScreen.Detail)
    }

}
