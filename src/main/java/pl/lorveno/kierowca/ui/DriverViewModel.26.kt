package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.data.upload.OfflineOutboxManager
import pl.lorveno.kierowca.diagnostics.AppDiagnostics
import pl.lorveno.kierowca.sync.DriverLiveSyncClient
import pl.lorveno.kierowca.sync.DriverSyncHint
import pl.lorveno.kierowca.sync.DriverSyncWorker
import pl.lorveno.kierowca.tracking.ActiveRouteTrackingService

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DriverRepository(application)
    private val syncRepository = DriverSyncRepository(application)
    private val offlineOutboxManager = OfflineOutboxManager(application)
    private val _state = MutableStateFlow(DriverUiState())
    private val liveSyncClient = DriverLiveSyncClient(application, repository, viewModelScope) { hint -> handleSyncHint(hint) }
    private var pushTokenRegisteredForDriverId: String? = null
    private val leaveMutationMutex = Mutex()
    private val syncHintMutex = Mutex()
    private var pendingLeaveHint: DriverSyncHint? = null
    private val highestHintVersions = mutableMapOf<String, Long>()

    private suspend fun handleSyncHint(hint: DriverSyncHint) {
        val initialState = _state.value
        // Hints arriving before startup finishes or without a signed-in driver are dropped without
        // being recorded, so they do not block a later hint with the same version.
        if (initialState.screen == DriverScreen.Initializing || initialState.driver == null) return

        syncHintMutex.withLock {
            // Hints not newer than the last one seen for the same scope/date/route are ignored.
            val hintKey = listOf(hint.scope, hint.date ?: "-", hint.routeId ?: "-").joinToString(":")
            val previousVersion = highestHintVersions[hintKey]
            if (previousVersion == null || hint.version > previousVersion) {
                // The version is recorded before shouldRefresh, so a hint that needs no refresh
                // still blocks equal or older hints for the same key. For example, after version 5
                // of "routes:-:-", versions 5 and 4 are ignored.
                highestHintVersions[hintKey] = hint.version
                if (!syncRepository.shouldRefresh(hint.asScope())) return@withLock

                val current = _state.value
                when (hint.scope) {
                    "dispatch_sheet" -> refreshRoutesSilently()
                    "routes" -> if (shouldShowRouteDayLiveUpdate(current.selectedDate, hint.date)) {
                        refreshRoutesSilently()
                        // The refresh runs on any screen, but the notice appears only on the route
                        // list.
                        if (current.screen == DriverScreen.Routes) {
                            _state.update { it.copy(notice = "Spedytor zaktualizował zlecenia dla tego dnia.") }
                        }
                    } else {
                        DriverSyncWorker.enqueue(getApplication(), hint.date, null, hint.scope, hint.version, hint.checksum)
                    }
                    "route_detail" -> if (hint.routeId == current.selectedRoute?.id) {
                        refreshSelectedRoute()
                    } else {
                        DriverSyncWorker.enqueue(getApplication(), hint.date, hint.routeId, hint.scope, hint.version, hint.checksum)
                    }
                    "leave_requests" -> {
                        // While a leave change is in progress, only the highest-version hint is
                        // parked. This return exits handleSyncHint and releases syncHintMutex.
                        if (leaveMutationMutex.isLocked) {
                            if (pendingLeaveHint == null || hint.version > pendingLeaveHint!!.version) {
                                pendingLeaveHint = hint
                            }
                            return
                        }
                        if (current.screen in setOf(DriverScreen.Profile, DriverScreen.LeaveRequests, DriverScreen.LeaveRequestDetail, DriverScreen.AddLeaveRequest)) {
                            // The scope is saved only after a successful load, so a failed load
                            // keeps the old scope and can be retried.
                            if (loadLeaveRequests(showLoading = false, navigateToList = false)) {
                                syncRepository.saveSyncScope(hint.asScope())
                            }
                        } else {
                            // Off the leave screens, the scope is marked as synced without loading
                            // anything.
                            syncRepository.saveSyncScope(hint.asScope())
                        }
                    }
                    "leave_calendar" -> if (current.screen == DriverScreen.LeaveCalendar) {
                        refreshLoadedLeaveCalendar(hint)
                    } else {
                        syncRepository.saveSyncScope(hint.asScope())
                    }
                    "settings" -> refreshRoutesSilently()
                    "session" -> {
                        val currentDate = current.selectedDate
                        val currentRouteId = current.selectedRoute?.id
                        val syncResult = runCatching { syncRepository.fetchSyncState(currentDate, currentRouteId) }
                        if (syncResult.isSuccess) {
                            syncRepository.saveSyncStates(syncResult.getOrThrow())
                        }
                        val error = syncResult.exceptionOrNull() ?: return@withLock
                        // Only auth errors end the session. Other fetch errors are ignored.
                        if (ApiErrorMapper.map(error).kind == ApiErrorKind.Auth) {
                            handleExpiredSession()
                            return@withLock
                        }
                    }
                }
            }
        }
    }

    /**
     * Live sync and tracking stop before local data and the login are cleared. The UI is reset
     * last, to the phone login screen.
     */
    private suspend fun handleExpiredSession() {
        liveSyncClient.stop()
        ActiveRouteTrackingService.stop(getApplication())
        offlineOutboxManager.clearAll()
        repository.logout(false)
        syncRepository.clearCache()
        pushTokenRegisteredForDriverId = null
        AppDiagnostics.clearDriverId()
        _state.value = DriverUiState(
            screen = DriverScreen.Phone,
            isLoading = false,
            error = "Sesja wygasła lub została cofnięta. Zaloguj się ponownie."
        )
    }

}
