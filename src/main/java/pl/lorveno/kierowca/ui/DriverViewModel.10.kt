package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.model.driverLifecycleStatus
import pl.lorveno.kierowca.tracking.ActiveRouteTrackingService

class DriverViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    fun onLocationPermissionGranted() {
        val current = _state.value
        val driver = current.driver ?: return
        // The service starts only when there is a driver, tracking is allowed, and an in-progress
        // route exists.
        if (!shouldTrackRouteLocation(
                current.routeLocationMode,
                current.routeLocationEnabled,
                hasLocationPermission(),
            )
        ) {
            return
        }
        // Prefer the selected route if it is in progress, otherwise the first in-progress route.
        val activeRoute = current.displaySelectedRoute
            ?.takeIf { it.driverLifecycleStatus() == "W TRAKCIE" }
            ?: current.displayRoutes.firstOrNull { it.driverLifecycleStatus() == "W TRAKCIE" }
            ?: return
        ActiveRouteTrackingService.start(
            getApplication<Application>(),
            activeRoute,
            driver,
            current.routeProgressNotificationEnabled,
        )
    }

    fun openPhotoQueue() {
        _state.update {
            it.copy(
                screen = DriverScreen.PhotoQueue,
                leaveRequestsInfo = null,
            )
        }
    }

    fun openLeaveRequests() {
        if (!DriverLeaveRequestUiRules.isFeatureVisible(_state.value.leaveRequestsConfig)) return
        // When offline, the list still opens using data held in this session, with a notice.
        if (_state.value.isOnline) {
            viewModelScope.launch {
                loadLeaveRequests(showLoading = true, navigateToList = true)
            }
            return
        }
        _state.update {
            it.copy(
                screen = DriverScreen.LeaveRequests,
                leaveRequestsInfo = "Wnioski urlopowe są dostępne tylko online. Pokazujemy dane zapisane w tej sesji.",
            )
        }
    }

    fun refreshLeaveRequests() {
        if (!DriverLeaveRequestUiRules.isFeatureVisible(_state.value.leaveRequestsConfig)) return
        if (_state.value.isOnline) {
            viewModelScope.launch {
                loadLeaveRequests(showLoading = false, navigateToList = false)
            }
            return
        }
        _state.update {
            it.copy(
                leaveRequestsInfo = "Odświeżenie wniosków wymaga połączenia z internetem.",
            )
        }
    }

    private suspend fun loadLeaveRequests(
        showLoading: Boolean,
        navigateToList: Boolean,
    ): Boolean {
        return loadLeaveOverview(
            showLoading = showLoading,
            navigateToList = navigateToList,
        )
    }

    private suspend fun loadLeaveOverview(
        showLoading: Boolean,
        navigateToList: Boolean,
    ): Boolean {
        // Exactly one of the two loading flags is set. Old info and error are cleared so earlier
        // messages don't stay on screen.
        _state.update {
            it.copy(
                leaveRequestsLoading = showLoading,
                backgroundLoading = !showLoading,
                leaveRequestsInfo = null,
                leaveRequestsError = null,
            )
        }

        // Both fetches run in parallel, and coroutineScope returns only after both finish. Each
        // result is handled separately, so one failing still lets the other be applied.
        val (requests, leaveBalance) = coroutineScope {
            val requestsDeferred = async { fetchLeaveRequests() }
            val balanceDeferred = async { fetchLeaveSummary() }
            requestsDeferred.await() to balanceDeferred.await()
        }

        requests.onSuccess { loadedRequests ->
            _state.update { currentState ->
                currentState.withLoadedLeaveRequests(
                    loadedRequests = loadedRequests,
                    openListWhenLoaded = navigateToList,
                )
            }
        }.onFailure { error ->
            _state.update { currentState ->
                currentState.withApiError(error)
            }
        }

        leaveBalance.onSuccess { summary ->
            _state.update { currentState ->
                currentState.copy(
                    leaveBalance = summary,
                    leaveForecast = if (currentState.screen == DriverScreen.AddLeaveRequest) null else currentState.leaveForecast,
                )
            }
        }.onFailure { error ->
            if (requests.isSuccess) {
                val message = ApiErrorMapper.map(error).message
                _state.update { currentState ->
                    currentState.copy(
                        leaveRequestsInfo = "Nie udało się odświeżyć salda urlopu. $message",
                    )
                }
            }
        }

        // Flags are reset only after both results have been written, whether they succeeded or
        // failed.
        _state.update { currentState ->
            currentState.copy(
                leaveRequestsLoading = false,
                backgroundLoading = false,
            )
        }
        // The result reflects only the request list. A balance failure does not make this false.
        return requests.isSuccess
    }

}
