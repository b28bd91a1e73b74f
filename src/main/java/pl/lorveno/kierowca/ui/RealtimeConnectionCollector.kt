/*
 * Mirrors live sync connection states into a global connected flag and the view model state, and
 * delays the reconnecting banner. Each emission cancels the previous banner job and hides the
 * banner, so only the latest state can ever show it.
 */
package pl.lorveno.kierowca.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.sync.DriverRuntimeSyncState
import pl.lorveno.kierowca.sync.LiveSyncConnectionState

internal class RealtimeConnectionCollector(
    private val viewModel: DriverViewModel
) : FlowCollector<LiveSyncConnectionState> {

    override suspend fun emit(value: LiveSyncConnectionState) {
        // Process-wide flag, true only for Connected.
        DriverRuntimeSyncState.realtimeConnected = value == LiveSyncConnectionState.Connected
        viewModel.realtimeBannerJob?.cancel()
        viewModel._state.update { it.copy(realtimeConnectionState = value, showRealtimeReconnecting = false) }
        if (value in setOf(LiveSyncConnectionState.Connecting, LiveSyncConnectionState.Subscribing, LiveSyncConnectionState.Disconnected)) {
            // Show the banner only if the connection is still stuck in the same state after a short delay.
            viewModel.realtimeBannerJob =
                viewModel.viewModelScope.launch {
                    delay(3000)
                    viewModel._state.update {
                        // Also needs isOnline, so an offline device never shows the banner.
                        // Example: if Connecting arrives and then Connected within 3000 ms, the
                        // job is cancelled and no banner appears.
                        it.copy(showRealtimeReconnecting = it.isOnline && it.realtimeConnectionState == value)
                    }
                }
        }
    }
}
