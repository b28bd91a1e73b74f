package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto

/**
 * Only Network and Server errors mark the connection Degraded; other kinds set just the message.
 */
fun DriverUiState.withApiError(throwable: Throwable): DriverUiState {
    val apiError = ApiErrorMapper.map(throwable)
    return copy(
        error = apiError.message,
        serverConnectionState = if (apiError.kind == ApiErrorKind.Network || apiError.kind == ApiErrorKind.Server) {
            ServerConnectionState.Degraded
        } else {
            serverConnectionState
        },
        isStale = if (apiError.kind == ApiErrorKind.Network || apiError.kind == ApiErrorKind.Server) {
            // Data turns stale only if a server sync happened before, and once stale it stays
            // stale.
            lastServerSyncAtEpochMillis != null || isStale
        } else {
            isStale
        },
    )
}

fun DriverUiState.withLoadedLeaveRequests(
    requests: List<DriverLeaveRequestDto>,
    navigateToList: Boolean,
): DriverUiState {
    val localRequestsById = leaveRequests.associateBy { it.id }
    // A local copy with a higher version wins over the loaded one.
    val reconciledRequests = requests.map { remote ->
        val local = localRequestsById[remote.id]
        if (local != null && local.version > remote.version) local else remote
    }.toMutableList()
    // Local requests missing from the loaded list are kept and appended after the loaded ones.
    reconciledRequests += leaveRequests.filter { local ->
        requests.none { remote -> remote.id == local.id }
    }
    val selectedRequest = selectedLeaveRequest?.let { selected ->
        val reconciledSelected = reconciledRequests.firstOrNull { it.id == selected.id }
        // Keeps the old selection if its reconciled copy is missing or has a lower version.
        reconciledSelected?.takeIf { it.version >= selected.version } ?: selected
    }

    return copy(
        screen = if (navigateToList) DriverScreen.LeaveRequests else screen,
        error = null,
        leaveRequests = reconciledRequests,
        selectedLeaveRequest = selectedRequest,
    )
}

fun shouldStartRoutesLoad(
    screen: DriverScreen,
    navigateToRoutes: Boolean,
    startupOfflineOnly: Boolean,
    startupLoadInProgress: Boolean = false,
): Boolean =
    (!startupLoadInProgress || navigateToRoutes || startupOfflineOnly) &&
        (screen != DriverScreen.Initializing || navigateToRoutes || startupOfflineOnly)

fun screenAfterBootstrap(
    currentScreen: DriverScreen,
    navigateToRoutes: Boolean,
    leaveRequestsEnabled: Boolean,
): DriverScreen =
    when {
        currentScreen == DriverScreen.Initializing -> DriverScreen.Routes
        // Leave screens fall back to Routes when leave requests are disabled.
        !leaveRequestsEnabled && currentScreen in setOf(
            DriverScreen.LeaveRequests,
            DriverScreen.LeaveRequestDetail,
            DriverScreen.LeaveCalendar,
            DriverScreen.AddLeaveRequest,
        ) -> DriverScreen.Routes
        navigateToRoutes -> DriverScreen.Routes
        else -> currentScreen
    }
