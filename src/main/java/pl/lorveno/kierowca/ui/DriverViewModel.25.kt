package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.sync.DriverSyncHint

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    internal val _state = MutableStateFlow(DriverUiState())
    internal val syncRepository: DriverSyncRepository = ServiceLocator.getOrCreateRepository(application)
    private val syncCheckMutex = Mutex()
    private val syncHintMutex = Mutex()
    private val highestHintVersions = mutableMapOf<String, Long>()

    val state: StateFlow<DriverUiState> = _state

    // Fetches the server's sync state, refreshes the scopes that changed, and saves the results.
    suspend fun checkRemoteSyncState() {
        val currentBeforeCheck = _state.value
        // Skips the check while offline, still initializing or without a driver, before waiting on
        // the lock.
        if (!currentBeforeCheck.isOnline || currentBeforeCheck.screen == DriverScreen.Initializing || currentBeforeCheck.driver == null) {
            return
        }

        // Runs one check at a time, so overlapping calls cannot interleave their fetch and save
        // steps.
        syncCheckMutex.withLock {
            syncHintMutex.withLock {
                // Clears the recorded hint versions under the lock that guards that map.
                highestHintVersions.clear()
            }
            // Reads the state again because it may have changed while waiting for the lock.
            val current = _state.value
            val selectedRouteId = current.selectedRoute?.id
            runCatching {
                syncRepository.fetchSyncState(
                    date = current.selectedDate,
                    routeId = selectedRouteId,
                )
            }.onSuccess { response ->
                _state.update {
                    // Any successful response marks the server reachable before scopes are
                    // processed.
                    it.copy(serverConnectionState = ServerConnectionState.Reachable)
                }
                val dirtyScopes = response.scopes.filter { scope ->
                    syncRepository.shouldRefresh(scope)
                }
                // When no scope needs a refresh, the whole response is saved in one call.
                if (dirtyScopes.isEmpty()) {
                    syncRepository.saveSyncStates(response)
                } else {
                    dirtyScopes.forEach { scopeState ->
                        if (scopeState.scope == "session") {
                            // The session scope is saved directly. Other scopes go through the
                            // hint path.
                            syncRepository.saveSyncScope(scopeState)
                        } else {
                            handleSyncHint(
                                DriverSyncHint(
                                    scope = scopeState.scope,
                                    date = scopeState.date,
                                    routeId = scopeState.routeId,
                                    version = scopeState.version,
                                    checksum = scopeState.checksum,
                                ),
                            )
                        }
                    }
                }
            }.onFailure {
                // Auth failures end the session instead of marking the connection degraded.
                if (ApiErrorMapper.map(it).kind == ApiErrorKind.Auth) {
                    handleExpiredSession()
                } else {
                    // Other failures keep the app running in degraded mode. hasLastServerSync is
                    // true only if a previous sync time exists.
                    _state.update { state ->
                        state.copy(
                            serverConnectionState = ServerConnectionState.Degraded,
                            hasLastServerSync = state.lastServerSyncAtEpochMillis != null,
                        )
                    }
                }
            }
        }
    }

}
