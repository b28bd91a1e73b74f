package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.AppPreferencesStore
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.ui.theme.AppThemeMode

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val appPreferencesStore = AppPreferencesStore(application)
    private val repository = DriverRepository(application)
    private val _state = MutableStateFlow(DriverUiState())

    fun updateNewRouteNotifications(enabled: Boolean) {
        // Offline, only the error is set: no request starts and the busy flag is never raised.
        if (!_state.value.isOnline) {
            _state.update {
                it.copy(error = "Zmiana powiadomień wymaga połączenia z internetem.")
            }
            return
        }

        viewModelScope.launch {
            _state.update {
                it.copy(
                    isUpdatingNotifications = true,
                    notificationPermissionWarning = false,
                    error = null
                )
            }

            runCatching { repository.updateNotificationPreferences(enabled) }
                .onSuccess { preferences ->
                    _state.update {
                        // The switch follows the value the repository returns, not the requested
                        // `enabled`, so the message matches what was actually stored.
                        it.copy(
                            notifyNewRoutes = preferences.notifyNewRoutes,
                            phoneUpdateSuccess = if (preferences.notifyNewRoutes) {
                                "Powiadomienia o nowych kursach są włączone."
                            } else {
                                "Powiadomienia o nowych kursach są wyłączone."
                            },
                            error = null
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update { current ->
                        withApiError(current, throwable)
                    }
                }
            // Runs after both success and failure, since runCatching keeps the exception from
            // ending the coroutine.
            _state.update { it.copy(isUpdatingNotifications = false) }
        }
    }

    /**
     * Turns the switch off locally only; the repository preference is not changed here.
     */
    fun markNotificationPermissionDenied() {
        _state.update {
            it.copy(
                notifyNewRoutes = false,
                notificationPermissionWarning = true,
                error = "Aby otrzymywać powiadomienia o nowych kursach, włącz powiadomienia w ustawieniach aplikacji."
            )
        }
    }

    /**
     * Unlike the denied case, notifyNewRoutes stays as it is, because the app-level setting is
     * still on.
     */
    fun markNotificationPermissionBlocked() {
        _state.update {
            it.copy(
                notificationPermissionWarning = true,
                error = "Powiadomienia są włączone w aplikacji, ale Android blokuje ich wyświetlanie. Włącz powiadomienia w ustawieniach aplikacji."
            )
        }
    }

    fun clearNotificationPermissionWarning() {
        _state.update {
            it.copy(
                notificationPermissionWarning = false,
                // Only a notification-related error is cleared; any other error stays visible.
                error = if (it.error?.contains("powiadom", ignoreCase = true) == true) null else it.error
            )
        }
    }

    fun setThemeMode(themeMode: AppThemeMode) {
        // The UI updates before the write. If the write fails, the new mode stays in the state and
        // only an error is added.
        _state.update { it.copy(themeMode = themeMode) }
        viewModelScope.launch {
            runCatching { appPreferencesStore.setThemeMode(themeMode) }
                .onFailure { throwable ->
                    _state.update { current ->
                        withApiError(current, throwable)
                    }
                }
        }
    }

    fun setRouteProgressNotificationEnabled(enabled: Boolean) {
        _state.update { it.copy(routeProgressNotificationEnabled = enabled) }
        viewModelScope.launch {
            runCatching { appPreferencesStore.setRouteProgressNotificationEnabled(enabled) }
                .onFailure { throwable ->
                    _state.update { current ->
                        withApiError(current, throwable)
                    }
                }
        }
    }

    fun setRouteLocationEnabled(enabled: Boolean) {
        // Only the "optional" mode lets the driver toggle location; in any other mode the call is
        // ignored without an error.
        if (_state.value.routeLocationMode != "optional") {
            return
        }
        _state.update { it.copy(routeLocationEnabled = enabled, error = null) }
        // Tracking is reconciled straight away, without waiting for the preference write to
        // finish.
        reconcileTrackingServiceFromState()
        viewModelScope.launch {
            runCatching { appPreferencesStore.setRouteLocationEnabled(enabled) }
                .onFailure { throwable ->
                    _state.update { current -> withApiError(current, throwable) }
                }
        }
    }

}
