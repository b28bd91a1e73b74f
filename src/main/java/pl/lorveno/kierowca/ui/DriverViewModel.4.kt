package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.DriverRepository

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DriverRepository(application)
    private val _state = MutableStateFlow(DriverUiState())

    // Only checks the remote sync state while the device is online.
    fun periodicSyncCheck() {
        if (!_state.value.isOnline) return
        viewModelScope.launch {
            checkRemoteSyncState()
        }
    }

    fun selectRouteDate(date: String) {
        // The live update from the previously shown day is cleared before the new date's routes
        // load.
        _state.update { it.copy(routeDayLiveUpdate = null) }
        loadRoutes(date, showLoading = true, navigateToRoutes = true)
    }

    fun acknowledgeTachographReminder(taskIds: List<String>) {
        val current = _state.value
        // An empty list does nothing, and a call while a submission is still running is dropped,
        // so the same reminder is not acknowledged twice.
        if (taskIds.isEmpty() || current.tachographReminderSubmitting) return
        if (!current.isOnline) {
            _state.update {
                it.copy(errorMessage = "Potwierdzenie odczytu wymaga po\u0142\u0105czenia z internetem.")
            }
            return
        }
        viewModelScope.launch {
            // Old messages are cleared so only this submission's result is shown.
            _state.update {
                it.copy(tachographReminderSubmitting = true, infoMessage = null, errorMessage = null)
            }
            runCatching { repository.acknowledgeTachographReminder(taskIds) }
                .onSuccess { reminder ->
                    _state.update {
                        it.copy(
                            tachographReminder = reminder,
                            infoMessage = "Zapisano potwierdzenie odczytu.",
                            errorMessage = null
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.withApiError(e) }
                }
            // runCatching catches every failure, so this runs after both success and error and the
            // submit flag never stays set.
            _state.update { it.copy(tachographReminderSubmitting = false) }
        }
    }

    fun dismissRouteDayLiveUpdate() {
        _state.update { it.copy(routeDayLiveUpdate = null) }
    }
}
