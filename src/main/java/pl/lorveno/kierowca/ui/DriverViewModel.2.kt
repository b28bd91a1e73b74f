package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import pl.lorveno.kierowca.data.AppPreferencesStore
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.data.sync.NetworkMonitor
import pl.lorveno.kierowca.data.sync.StartupOfflineFallbackLoader
import pl.lorveno.kierowca.data.upload.DispatchSheetUploadOutbox
import pl.lorveno.kierowca.data.upload.OfflineOutboxManager
import pl.lorveno.kierowca.data.upload.PhotoUploadOutbox
import pl.lorveno.kierowca.data.upload.RouteActionOutbox
import pl.lorveno.kierowca.diagnostics.DiagnosticSnapshotProvider
import pl.lorveno.kierowca.sync.DriverLiveSyncClient
import pl.lorveno.kierowca.sync.DriverSyncHint

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val appPreferencesStore = AppPreferencesStore(application)
    private val repository = DriverRepository(application)
    private val syncRepository = DriverSyncRepository(application, repository)
    private val startupOfflineFallbackLoader = StartupOfflineFallbackLoader()
    private val networkMonitor = NetworkMonitor(application)
    private val photoUploadOutbox = PhotoUploadOutbox(application)
    private val routeActionOutbox = RouteActionOutbox(application)
    private val dispatchSheetUploadOutbox = DispatchSheetUploadOutbox(application)
    private val offlineOutboxManager = OfflineOutboxManager(application)
    private val diagnosticSnapshotProvider = DiagnosticSnapshotProvider(application)

    /**
     * Starts in restoring mode. The session check in init clears the flag itself when no token is
     * saved.
     */
    private val _state = MutableStateFlow(DriverUiState(isRestoringSession = true))
    private val otpAutoSubmitPolicy = OtpAutoSubmitPolicy()
    private val otpAttemptCoordinator = OtpAttemptCoordinator()
    /**
     * Each callback only launches a coroutine in viewModelScope, so the client never waits on a
     * reload, and that work is cancelled when the view model is cleared.
     */
    private val liveSyncClient = DriverLiveSyncClient(
        tokenProvider = repository,
        onSnapshot = { viewModelScope.launch { reloadDashboardSnapshotFromServer() } },
        onHint = { hint -> viewModelScope.launch { onLiveSyncHint(hint) } },
        onReconnected = { viewModelScope.launch { refreshDashboardAfterReconnect() } }
    )
    private var startupLoadInProgress = false
    private var pendingLeaveHint: DriverSyncHint? = null
    private var routesLoadJob: Job? = null
    private var routesRequestGeneration = 0L
    private var photoUploadsJob: Job? = null
    private var routeActionsJob: Job? = null
    private var dispatchSheetUploadsJob: Job? = null
    private var realtimeBannerJob: Job? = null
    private var routeDetailRequestGeneration = 0L
    private var leaveCalendarRequestGeneration = 0L
    private val leaveMutationMutex = Mutex()
    private val syncCheckMutex = Mutex()
    private val syncHintMutex = Mutex()
    private val highestHintVersions = mutableMapOf<String, Long>()
    private var pushTokenRegisteredForDriverId: String? = null

    val state: StateFlow<DriverUiState> = _state

    init {
        // Each flow gets its own coroutine because collect suspends until its flow ends, so a
        // second collect in the same coroutine would never start. Every collector changes its
        // field through update, which retries on contention, so concurrent writers never drop one
        // another's fields.
        viewModelScope.launch {
            appPreferencesStore.themeMode.collect { mode ->
                _state.update { it.copy(themeMode = mode) }
            }
        }
        viewModelScope.launch {
            appPreferencesStore.routeProgressNotificationEnabled.collect { enabled ->
                _state.update { it.copy(routeProgressNotificationEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            appPreferencesStore.routeLocationEnabled.collect { enabled ->
                _state.update { it.copy(routeLocationEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            photoUploadOutbox.observeQueuedUploads().collect { uploads ->
                _state.update { it.copy(queuedPhotoUploads = uploads) }
            }
        }
        viewModelScope.launch {
            routeActionOutbox.observeVisibleActions().collect { actions ->
                _state.update { it.copy(pendingRouteActions = actions) }
            }
        }
        viewModelScope.launch { observePhotoUploadWork(application) }
        viewModelScope.launch { observeRouteActionWork(application) }
        viewModelScope.launch { observeDispatchSheetUploadWork(application) }
        viewModelScope.launch {
            liveSyncClient.connectionState.collect { connectionState ->
                _state.update { it.copy(liveSyncConnectionState = connectionState) }
            }
        }
        viewModelScope.launch {
            networkMonitor.isOnline.collect { online ->
                _state.update { it.copy(isOnline = online) }
            }
        }
        // This runs alongside the collectors above, so their fields may land before or after the
        // session decision.
        viewModelScope.launch {
            // No saved session: go straight to phone login.
            if (!repository.hasToken()) {
                // The screen and the restoring flag change in one update, so collectors get a
                // single emission that carries both.
                _state.update { it.copy(screen = DriverScreen.Phone, isRestoringSession = false) }
                return@launch
            }

            // The cache flag is read for the date held in state at this moment and is published
            // before refreshRoutes starts.
            val selectedDate = _state.value.selectedDate
            val hasBootstrapCache = syncRepository.hasBootstrapCache(selectedDate)
            _state.update { it.copy(hasBootstrapCache = hasBootstrapCache) }
            refreshRoutes()
        }
    }
}
