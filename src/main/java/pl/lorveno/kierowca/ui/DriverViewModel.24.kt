package pl.lorveno.kierowca.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.model.DriverDto
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.driverLifecycleStatus
import pl.lorveno.kierowca.data.upload.DispatchSheetUploadOutbox
import pl.lorveno.kierowca.data.upload.PhotoUploadOutbox
import pl.lorveno.kierowca.data.upload.RouteActionMutationStatus
import pl.lorveno.kierowca.data.upload.RouteActionOutbox
import pl.lorveno.kierowca.tracking.ActiveRouteTrackingService

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private var dispatchSheetUploadsJob: Job? = null
    private var photoUploadsJob: Job? = null
    private var routeActionsJob: Job? = null
    private val photoUploadOutbox = PhotoUploadOutbox(application)
    private val routeActionOutbox = RouteActionOutbox(application)
    private val dispatchSheetUploadOutbox = DispatchSheetUploadOutbox(application)
    private val _state = MutableStateFlow(DriverUiState())

    // Runs the block with the loading flag set; failures are reported and either
    // end the session (auth errors while signed in) or are shown as an API error.
    private fun runLoading(
        operation: String,
        reportContext: Map<String, Any?> = emptyMap(),
        block: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            // The previous error is cleared first so it isn't shown while the new attempt runs.
            _state.update {
                it.copy(
                    apiError = null,
                    isLoading = true,
                )
            }
            try {
                block()
            } catch (exception: Throwable) {
                reportHandledException(operation, exception, reportContext)
                val mapped = ApiErrorMapper.map(exception)
                // Auth failures end the session only while a driver is signed in; before that,
                // such as during sign-in, they appear as an ordinary API error.
                if (mapped.kind == ApiErrorKind.Auth && _state.value.driver != null) {
                    handleExpiredSession()
                } else {
                    _state.update { it.withApiError(exception) }
                }
            }
            // Cleared after both success and a handled failure, so a throwing block never leaves
            // the loading flag set.
            _state.update { it.copy(isLoading = false) }
        }
    }

    private fun observePhotoUploads(routeId: String) {
            // The previous collector is cancelled so only the latest route's uploads update the
            // state.
            photoUploadsJob?.cancel()
            photoUploadsJob = viewModelScope.launch {
                photoUploadOutbox.observeVisibleForRoute(routeId).collect { uploads ->
                    _state.update { current -> applyPhotoUploadChanges(current, uploads) }
                }
            }
        }

    private fun reconcileTrackingService(routes: List<DriverRouteDto>, driver: DriverDto) {
            val current = _state.value
            // Only the first in-progress route is tracked; with none, the service is stopped.
            val active = routes.firstOrNull { driverLifecycleStatus(it) == "W TRAKCIE" }
            if (active != null && shouldTrackRouteLocation(current.routeLocationMode, current.routeLocationEnabled, hasLocationPermission())) {
                ActiveRouteTrackingService.start(getApplication(), active, driver, _state.value.routeProgressNotificationEnabled)
            } else {
                ActiveRouteTrackingService.stop(getApplication())
            }
        }

    private fun reconcileTrackingServiceForRoute(route: DriverRouteDto, driver: DriverDto?) {
            val current = _state.value
            if (
                driverLifecycleStatus(route) == "W TRAKCIE" &&
                shouldTrackRouteLocation(current.routeLocationMode, current.routeLocationEnabled, hasLocationPermission())
            ) {
                // With no driver, nothing is started or stopped, so tracking stays as it was.
                if (driver != null) {
                    ActiveRouteTrackingService.start(getApplication(), route, driver, _state.value.routeProgressNotificationEnabled)
                }
            } else {
                // Stops tracking only for this route's id, whereas the list-based reconcile stops
                // the service entirely.
                ActiveRouteTrackingService.stop(getApplication(), route.id)
            }
        }

    private fun reconcileTrackingServiceFromState() {
            val current = _state.value
            val driver = current.driver
            // With no signed-in driver, all tracking is stopped.
            if (driver == null) {
                ActiveRouteTrackingService.stop(getApplication())
                return
            }
            reconcileTrackingService(current.displayRoutes, driver)
        }

    /**
     * Either fine or coarse location is enough to allow tracking.
     */
    private fun hasLocationPermission(): Boolean =
            ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    private fun observeRouteActions(routeId: String) {
            // Cancelled first so mutations from a previously observed route stop updating the
            // state.
            routeActionsJob?.cancel()
            routeActionsJob = viewModelScope.launch {
                routeActionOutbox.observeUnresolvedForRoute(routeId).collect { mutations ->
                    _state.update { current ->
                        val handled = mutations
                            .filter { it.status == RouteActionMutationStatus.CONFLICT || it.status == RouteActionMutationStatus.FAILED }
                            .map { it.clientMutationId }
                            .toSet()
                        current.copy(
                            routeActionMutations = mutations,
                            handledRouteActionMutationIds = current.handledRouteActionMutationIds + handled,
                        )
                    }
                }
            }
        }

    private fun observeDispatchSheetUploads(workDate: String?) {
            // Cancelled before the blank check, so a blank date also stops the old collection and
            // the list is emptied.
            dispatchSheetUploadsJob?.cancel()
            if (workDate.isNullOrBlank()) {
                _state.update { it.copy(dispatchSheetUploads = emptyList()) }
                return
            }
            dispatchSheetUploadsJob = viewModelScope.launch {
                dispatchSheetUploadOutbox.observeVisibleForWorkDate(workDate).collect { uploads ->
                    _state.update { current -> applyDispatchSheetUploadChanges(current, uploads) }
                }
            }
        }

    private fun refreshCurrentVisibleScope() {
            when (_state.value.screen) {
                DriverScreen.Routes -> refreshRoutesSilently()
                DriverScreen.Detail -> refreshSelectedRoute()
                DriverScreen.LeaveRequests,
                DriverScreen.LeaveRequestDetail -> refreshLeaveRequests()
                // Screens without their own refresh only check the remote sync state.
                else -> viewModelScope.launch { checkRemoteSyncState() }
            }
        }
}
