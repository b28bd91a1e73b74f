package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.rethrowIfCancellation
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.data.sync.StartupOfflineFallbackLoader
import pl.lorveno.kierowca.diagnostics.AppDiagnostics
import pl.lorveno.kierowca.sync.DriverLiveSyncClient
import pl.lorveno.kierowca.tracking.ActiveRouteTrackingService

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DriverRepository(application.applicationContext)
    private val syncRepository = DriverSyncRepository(
        application.applicationContext,
        repository
    )
    private val startupOfflineFallbackLoader = StartupOfflineFallbackLoader()
    private val _state = MutableStateFlow(DriverUiState())
    private val liveSyncClient = DriverLiveSyncClient(application.applicationContext)
    private var routesLoadJob: Job? = null
    private var routesRequestGeneration = 0L
    private var startupLoadInProgress = false
    val state: StateFlow<DriverUiState> = _state

    private fun loadRoutes(
        date: String?,
        showLoading: Boolean = true,
        navigateToRoutes: Boolean = false,
        startupOfflineOnly: Boolean = false
    ) {
        val currentState = _state.value
        if (!shouldStartRoutesLoad(
                currentScreen = currentState.screen,
                navigateToRoutes = navigateToRoutes,
                startupOfflineOnly = startupOfflineOnly,
                startupLoadInProgress = startupLoadInProgress
            )
        ) {
            return
        }

        // Decided from the screen at call time, before the coroutine changes state.
        val startupLoad = currentState.screen == DriverScreen.Initializing
        if (startupLoad) {
            startupLoadInProgress = true
        }
        // Each load bumps the generation, so results of a superseded load are ignored.
        val generation = ++routesRequestGeneration
        // Only one load runs at a time, and the previous one is cancelled before the new one
        // starts.
        routesLoadJob?.cancel()
        routesLoadJob = viewModelScope.launch {
            // Exactly one of isLoading and isRefreshing is set, chosen by showLoading.
            _state.update {
                it.copy(
                    isLoading = showLoading,
                    isRefreshing = !showLoading,
                    errorMessage = null,
                    globalNotice = null
                )
            }
            // runCatching also catches the CancellationException raised when this job is cancelled
            // by a newer load. That must not surface as a load error.
            runCatching {
                // Branch order matters. An offline-only startup reads the cache and fails when it
                // is empty. Any other startup lets the fallback loader choose between cache and
                // network. Later loads read the cache while offline and the network otherwise.
                val cached = if (startupOfflineOnly) {
                    syncRepository.bootstrapFromCache(date)
                        ?: throw IOException("Brak zapisanych danych dla wybranego dnia.")
                } else if (startupLoad) {
                    startupOfflineFallbackLoader.load(
                        routesFromCache = { syncRepository.bootstrapFromCache(date) },
                        routesFromNetwork = { syncRepository.bootstrap(date) }
                    )
                } else if (!_state.value.isOnline) {
                    syncRepository.bootstrapFromCache(date)
                        ?: throw IOException("Brak zapisanych danych dla wybranego dnia.")
                } else {
                    syncRepository.bootstrap(date)
                }
                val response = cached.value
                val appSettings = response.driverAppSettings
                AppDiagnostics.setDriverId(response.session.driver.id)
                // A newer load started while this one ran, so its result is dropped rather than
                // overwriting fresher state. The early return also skips clearing the loading
                // flags below, leaving that to the newer load.
                if (generation != routesRequestGeneration) return@launch
                _state.update {
                    it.copy(
                        screen = screenAfterBootstrap(
                            currentScreen = it.screen,
                            navigateToRoutes = navigateToRoutes,
                            leaveRequestsEnabled = appSettings?.leaveRequests?.enabled == true
                        ),
                        driver = response.session.driver,
                        routes = response.routes.today,
                        selectedDate = appSettings?.selectedDate ?: date ?: it.selectedDate,
                        maxRouteDate = appSettings?.maxDate ?: it.maxRouteDate,
                        minRouteDate = appSettings?.minDate ?: it.minRouteDate,
                        autoRefreshSeconds = appSettings?.autoRefreshSeconds ?: it.autoRefreshSeconds,
                        allowGalleryUploads = appSettings?.allowGalleryUploads ?: it.allowGalleryUploads,
                        allowRouteCompletion = appSettings?.allowRouteCompletion ?: it.allowRouteCompletion,
                        requirePreciseLocationForPhotos =
                            appSettings?.requirePreciseLocationForPhotos ?: it.requirePreciseLocationForPhotos,
                        routeLocationMode = normalizeRouteLocationMode(appSettings?.routeLocationMode),
                        loadingPhotoRequirement = normalizeRouteStageRequirement(appSettings?.loadingPhotoRequirement),
                        loadingWeightRequirement = normalizeRouteStageRequirement(appSettings?.loadingWeightRequirement),
                        unloadingPhotoRequirement = normalizeRouteStageRequirement(appSettings?.unloadingPhotoRequirement),
                        unloadingWeightRequirement = normalizeRouteStageRequirement(appSettings?.unloadingWeightRequirement),
                        routeWorkflow = appSettings?.routeWorkflow,
                        notifyNewRoutes = response.notificationPreferences?.notifyNewRoutes
                            ?: it.notifyNewRoutes,
                        dispatchSheetReminder = response.dispatchSheetReminder,
                        tachographReminder = response.tachographReminder,
                        appUpdate = response.appUpdate ?: it.appUpdate,
                        leaveRequestsConfig = appSettings?.leaveRequests?.let { config ->
                            LeaveRequestsConfig(
                                enabled = config.enabled,
                                leaveTypes = config.types
                            )
                        },
                        authImageAuthHeader = repository.imageAuthHeader(),
                        isUsingCachedData = cached.stale || !it.isOnline,
                        lastServerSyncAtEpochMillis = cached.syncedAtEpochMillis ?: it.lastServerSyncAtEpochMillis,
                        serverConnectionState = if (cached.stale) {
                            // Stale data means the server was not confirmed reachable for this
                            // load.
                            ServerConnectionState.Degraded
                        } else {
                            ServerConnectionState.Reachable
                        },
                        errorMessage = null
                    )
                }
                liveSyncClient.start(response.session.driver.id, response.realtime)
                // The push token is registered only when online with fresh, non-stale data.
                if (_state.value.isOnline && !cached.stale) {
                    registerPushTokenIfAvailable(response.session.driver.id)
                }
                observeDispatchSheetUploads(response.dispatchSheetReminder?.workDate)
                val currentState = _state.value
                // Tracking is stopped whenever the mode, setting or permission rules it out. It is
                // reconciled only for fresh online data whose selected date equals today.
                if (!shouldTrackRouteLocation(
                        mode = currentState.routeLocationMode,
                        routeLocationEnabled = currentState.routeLocationEnabled,
                        hasLocationPermission = hasLocationPermission()
                    )
                ) {
                    ActiveRouteTrackingService.stop(getApplication<Application>())
                } else if (currentState.isOnline && !cached.stale && appSettings?.selectedDate == appSettings?.today) {
                    reconcileTrackingService(response.routes.today, response.session.driver)
                }
            }.onFailure { error ->
                rethrowIfCancellation(error)
                // Failures of a superseded load are neither reported nor shown.
                if (generation != routesRequestGeneration) return@launch
                reportHandledException("load_routes", error, mapOf("date" to date))
                // An auth failure goes to the expired-session handling instead of an error message
                // on the current screen.
                if (ApiErrorMapper.map(error).kind == ApiErrorKind.Auth) {
                    handleExpiredSession()
                } else {
                    // A failed startup load leaves Initializing for Routes so the UI does not stay
                    // on the startup screen.
                    _state.update {
                        it.withApiError(error).copy(
                            screen = if (it.screen == DriverScreen.Initializing) DriverScreen.Routes else it.screen
                        )
                    }
                }
            }
            // Only the latest load clears the flags. A superseded job reaching this point would
            // otherwise hide the spinner of a load still running.
            if (generation == routesRequestGeneration) {
                _state.update { it.copy(isLoading = false, isRefreshing = false) }
            }
        }.also { loadJob ->
            if (startupLoad) {
                // This runs on cancellation as well as normal completion. The flag is cleared only
                // when no later load has been started since.
                loadJob.invokeOnCompletion {
                    if (generation == routesRequestGeneration) {
                        startupLoadInProgress = false
                    }
                }
            }
        }
    }
}
