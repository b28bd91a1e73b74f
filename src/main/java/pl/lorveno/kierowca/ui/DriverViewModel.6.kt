package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.BuildConfig
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverApiClient
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.LeaseBoundDriverApiClient
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.data.upload.PhotoUploadOutbox

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private var routeDetailRequestGeneration = 0L
    private var routesRequestGeneration = 0L
    private var startupLoadInProgress = false
    private val repository = DriverRepository(LeaseBoundDriverApiClient(DriverApiClient(BuildConfig.SERVER_BASE_URL), application))
    private val syncRepository = DriverSyncRepository(application, repository)
    private val photoUploadOutbox = PhotoUploadOutbox.getInstance(application)

    private val _state = MutableStateFlow(DriverUiState(isRouteStorageAvailable = repository.isRouteStorageAvailable))
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    fun openRoute(routeId: String) {
        openRouteWithTarget(routeId, DriverScreen.Detail)
    }
    private fun openRouteWithTarget(routeId: String, targetScreen: DriverScreen) = runLoading(
        "open_route",
        mapOf("route_id" to routeId),
    ) {
        // Shares its counter with refreshSelectedRoute, so opening a route also cancels the effect
        // of a pending refresh.
        val requestGeneration = ++routeDetailRequestGeneration
        // Offline, only the cached copy is read; a route never cached yields null and surfaces
        // this message instead of an empty screen.
        val routeEnvelope = if (_state.value.isOnline) {
            syncRepository.route(routeId)
        } else {
            syncRepository.routeFromCache(routeId)
        } ?: throw IOException("Szczegóły tej trasy nie zostały zapisane w telefonie.")
        // A newer request was started meanwhile; its result wins.
        if (requestGeneration != routeDetailRequestGeneration) return@runLoading
        val detail = routeEnvelope.value
        // Runs only for the newest request, after the generation check, and before the route
        // reaches state.
        photoUploadOutbox.discardConfirmedServerPhotos(detail.route)
        _state.update { state ->
            val loadingWeight = when (targetScreen) {
                DriverScreen.LoadingWeight -> detail.route.loadingWeight?.toString().orEmpty()
                DriverScreen.FinishRoute -> detail.route.unloadingWeight?.toString().orEmpty()
                else -> state.routeStageWeightText
            }
            val stageNotes = when (targetScreen) {
                DriverScreen.LoadingWeight -> detail.route.loadingNotes.orEmpty()
                DriverScreen.FinishRoute -> detail.route.unloadingNotes.orEmpty()
                else -> state.routeStageNotesText
            }
            state.copy(
                screen = targetScreen,
                selectedRoute = detail.route,
                screenError = null,
                errorMessage = null,
                routeStageWeightText = loadingWeight,
                routeStageNotesText = stageNotes,
                isDataStale = routeEnvelope.stale || !state.isOnline,
                lastServerSyncAtEpochMillis = routeEnvelope.syncedAtEpochMillis
                    ?: state.lastServerSyncAtEpochMillis,
                serverConnectionState = if (routeEnvelope.stale) {
                    ServerConnectionState.Degraded
                } else {
                    ServerConnectionState.Reachable
                },
            )
        }
        observePhotoUploads(routeId)
        observeRouteActions(routeId)
        // Tracking is reconciled only from fresh server data, never from a stale or cached route.
        if (_state.value.isOnline && !routeEnvelope.stale) {
            reconcileTrackingServiceForRoute(detail.route, _state.value.driver)
        }
    }

    fun refreshSelectedRoute() {
        val routeId = _state.value.selectedRoute?.id ?: return
        // Incremented before launching, so any open or refresh started later makes this one's
        // results and its spinner reset be ignored.
        val requestGeneration = ++routeDetailRequestGeneration
        viewModelScope.launch {
            _state.update { it.copy(isRefreshing = true, screenError = null, errorMessage = null) }
            val outcome = runCatching {
                if (_state.value.isOnline) {
                    syncRepository.route(routeId)
                } else {
                    syncRepository.routeFromCache(routeId)
                } ?: throw IOException("Szczegóły tej trasy nie zostały zapisane w telefonie.")
            }
            outcome.onSuccess { envelope ->
                if (requestGeneration != routeDetailRequestGeneration) return@onSuccess
                val detail = envelope.value
                photoUploadOutbox.discardConfirmedServerPhotos(detail.route)
                _state.update { state ->
                    val nextScreen = routeScreenAfterServerRefresh(state.screen, detail.route)
                    state.copy(
                        screen = nextScreen,
                        selectedRoute = detail.route,
                        errorMessage = null,
                        routes = state.routes.map { if (it.id == routeId) detail.route else it },
                        isDataStale = envelope.stale || !state.isOnline,
                        lastServerSyncAtEpochMillis = envelope.syncedAtEpochMillis
                            ?: state.lastServerSyncAtEpochMillis,
                        serverConnectionState = if (envelope.stale) {
                            ServerConnectionState.Degraded
                        } else {
                            ServerConnectionState.Reachable
                        },
                    )
                }
                if (_state.value.isOnline && !envelope.stale) {
                    reconcileTrackingServiceForRoute(detail.route, _state.value.driver)
                }
            }
            outcome.onFailure { error ->
                if (requestGeneration != routeDetailRequestGeneration) return@onFailure
                // Auth failures end the session rather than showing an error on this screen.
                if (ApiErrorMapper.map(error).kind == ApiErrorKind.Auth) {
                    handleExpiredSession()
                } else {
                    _state.update { it.withApiError(error) }
                }
            }
            // Only the newest request clears the spinner; an older one finishing late must not
            // hide the indicator of a request still running.
            if (requestGeneration == routeDetailRequestGeneration) {
                _state.update { it.copy(isRefreshing = false) }
            }
        }
    }

}
