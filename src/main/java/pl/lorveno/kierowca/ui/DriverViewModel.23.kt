package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.data.upload.OfflineOutboxManager
import pl.lorveno.kierowca.diagnostics.AppDiagnostics
import pl.lorveno.kierowca.sync.DriverLiveSyncClient
import pl.lorveno.kierowca.tracking.ActiveRouteTrackingService

/**
 * Holds the driver screen state and starts and cancels the background jobs tied to the route and
 * to the session.
 */
class DriverViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = DriverRepository(
        context = application,
        dao = DriverMobileDatabase.get(application).dao(),
    )
    private val syncRepository = DriverSyncRepository(application)
    private val offlineOutboxManager = OfflineOutboxManager.getInstance(application)
    private val liveSyncClient = DriverLiveSyncClient(application)

    private val _state = MutableStateFlow(DriverUiState())
    private var dispatchSheetUploadsJob: Job? = null
    private var photoUploadsJob: Job? = null
    private var routeActionsJob: Job? = null
    private var realtimeBannerJob: Job? = null
    private var pushTokenRegisteredForDriverId: String? = null
    /**
     * Screens without a case, such as Routes or Phone, leave the state unchanged.
     */
    fun back() {
        _state.update {
            when (it.screen) {
                DriverScreen.LeaveCalendar -> {
                    // Jeśli jesteśmy w trybie nowo utworzonego wniosku, wróć do formularza.
                    // W przeciwnym razie wróć do listy wniosków.
                    if (it.leaveRequestIdempotencyKey.isNotBlank()) {
                        it.copy(screen = DriverScreen.AddLeaveRequest, podBeforeKey = null)
                    } else {
                        it.copy(screen = DriverScreen.LeaveRequests, podBeforeKey = null)
                    }
                }
                DriverScreen.AddLeaveRequest -> it.copy(screen = DriverScreen.LeaveRequests, podBeforeKey = null)
                DriverScreen.LeaveRequestDetail -> it.copy(
                    screen = DriverScreen.LeaveRequests,
                    selectedLeaveRequest = null,
                    podBeforeKey = null,
                )
                DriverScreen.LeaveRequests -> it.copy(screen = DriverScreen.Routes)
                // The GPS note and race number are cleared so they do not carry into the next
                // start or finish attempt.
                DriverScreen.StartRoute -> it.copy(
                    screen = DriverScreen.Detail,
                    gpsNote = "",
                    activeRaceNumber = "",
                    podBeforeKey = null,
                )
                // Only the screen changes, so values entered on the start screen stay.
                DriverScreen.LoadingWeight -> it.copy(screen = DriverScreen.StartRoute, podBeforeKey = null)
                DriverScreen.FinishRoute -> it.copy(
                    screen = DriverScreen.Detail,
                    gpsNote = "",
                    activeRaceNumber = "",
                    podBeforeKey = null,
                )
                DriverScreen.PhotoQueue -> it.copy(screen = DriverScreen.Routes)
                DriverScreen.Profile -> it.copy(screen = DriverScreen.Routes)
                DriverScreen.Diagnostics -> it.copy(screen = DriverScreen.Profile)
                DriverScreen.Otp -> it.copy(screen = DriverScreen.Phone)
                DriverScreen.Detail -> {
                    // Leaving the route detail cancels its photo upload and route action jobs, and
                    // clears the route id, stops and pending photos in the same update.
                    photoUploadsJob?.cancel()
                    routeActionsJob?.cancel()
                    it.copy(
                        screen = DriverScreen.Routes,
                        currentRouteId = null,
                        routeStops = emptyList(),
                        pendingPhotoIds = emptyList(),
                        pendingPhotoUris = emptyList(),
                        podBeforeKey = null,
                    )
                }
                DriverScreen.Photo -> it.copy(screen = DriverScreen.Detail, selectedPhotoUri = null)
                else -> it
            }
        }
    }

    fun requestLogout() {
        viewModelScope.launch {
            val pending = offlineOutboxManager.pendingCount()
            // With nothing pending, logout runs at once and no warning is shown.
            if (pending > 0) {
                _state.update { it.copy(showLogoutWarning = true, pendingUploadsCount = pending) }
            } else {
                performLogout()
            }
        }
    }

    fun dismissLogoutWarning() {
        _state.update { it.copy(showLogoutWarning = false) }
    }

    /**
     * The count is not checked again here, so anything still queued is deleted.
     */
    fun confirmLogoutAndDeletePending() {
        _state.update { it.copy(showLogoutWarning = false) }
        performLogout()
    }

    /**
     * Wylogowanie: anuluje zadania w tle, zatrzymuje synchronizację na żywo i śledzenie trasy,
     * czyści kolejkę offline, wylogowuje w repozytorium, czyści cache synchronizacji
     * i resetuje stan do ekranu logowania telefonem.
     */
    private fun performLogout() {
        runLoading("logout") {
            photoUploadsJob?.cancel()
            routeActionsJob?.cancel()
            dispatchSheetUploadsJob?.cancel()
            realtimeBannerJob?.cancel()
            liveSyncClient.stop()
            ActiveRouteTrackingService.stop(getApplication())
            // This drops every queued upload, which is why requestLogout asks first when the
            // pending count is above zero.
            offlineOutboxManager.clearAll()
            // Read before the reset below, which always sets isOnline to false.
            val online = _state.value.isOnline
            repository.logout(isOnline = online)
            syncRepository.clearCache()
            pushTokenRegisteredForDriverId = null
            AppDiagnostics.clearDriverId()
            _state.update {
                // The whole state is replaced rather than copied, so no field from the previous
                // session survives.
                DriverUiState(
                    screen = DriverScreen.Phone,
                    isOnline = false,
                )
            }
        }
    }

}
