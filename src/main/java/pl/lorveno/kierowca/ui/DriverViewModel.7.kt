package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DriverViewModel(
    application: Application,
    private val store: DriverAuthStore,
    private val apiClient: DriverReportsApiClient
) : AndroidViewModel(application) {
    /**
     * Null reachability and version mean no check has finished yet.
     */
    private val _state = MutableStateFlow(
        DriverUiState(
            isServerReachable = null,
            serverVersion = null,
            syncMessage = "Sprawdzam połączenie z danymi z Render..."
        )
    )

    fun openProfile() {
        // Clears the previous leave-request message so it does not reappear on the profile.
        _state.update {
            it.copy(
                screen = DriverScreen.Profile,
                leaveRequestMessage = null
            )
        }
        // Leave data is only fetched when the feature is enabled and the device is online
        if (DriverLeaveRequestUiRules.isFeatureVisible(_state.value.leaveRequestsConfig) &&
            _state.value.isOnline
        ) {
            viewModelScope.launch {
                // Refreshes in the background without a loading indicator, and the user stays on
                // the profile screen instead of being moved to the leave list.
                loadLeaveOverview(showLoading = false, navigateToList = false)
            }
        }
    }

    fun openDiagnostics() {
        _state.update {
            it.copy(
                screen = DriverScreen.Diagnostics,
                diagnosticsMessage = null
            )
        }
        // Runs after the old message is cleared, so only the new result appears.
        refreshDiagnostics()
    }
}
