package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverRepository

class DriverViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = DriverRepository(application)
    private val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    // Allows only one leave request mutation at a time.
    private val leaveMutationMutex = Mutex()

fun cancelSelectedLeaveRequest() {
        val request = _state.value.selectedLeaveRequest ?: return
        // The offline check runs before the lock is taken, so rejecting the request never holds
        // the lock.
        if (!_state.value.isOnline) {
            _state.update { it.copy(error = "Anulowanie wniosku wymaga połączenia z internetem.") }
            return
        }
        if (!DriverLeaveRequestUiRules.canCancel(request.status, request.dateFrom ?: "")) return
        // tryLock does not suspend, so a second cancel while a leave mutation is running is
        // dropped, not queued. The lock is taken before launch and released only in the finally
        // below.
        if (!leaveMutationMutex.tryLock()) return
        viewModelScope.launch {
            _state.update { it.copy(isBusy = true, message = null, error = null) }
            try {
                runCatching { repository.cancelLeaveRequest(request.id, request.version) }
                    .onSuccess { cancelled ->
                        val summary = runCatching { repository.leaveSummary() }.getOrNull()
                        _state.update { current ->
                            current.copy(
                                leaveSummary = summary ?: current.leaveSummary,
                                leaveRequests = current.leaveRequests.map { if (it.id == cancelled.id) cancelled else it },
                                selectedLeaveRequest = cancelled,
                                message = if (cancelled.status == "cancel_requested") {
                                    "Anulowanie wysłane do decyzji."
                                } else {
                                    "Wniosek został anulowany."
                                },
                                error = null
                            )
                        }
                    }
                    .onFailure { error ->
                        val apiError = ApiErrorMapper.map(error)
                        // Only the stale-request conflict reloads the request. Other conflicts and
                        // errors show the generic error.
                        if (apiError.kind == ApiErrorKind.Conflict && apiError.code == "leave_request_stale") {
                            // The request was changed elsewhere: reload it and show its current state.
                            runCatching { repository.leaveRequest(request.id) }
                                .onSuccess { latest ->
                                    _state.update {
                                        it.withLoadedLeaveRequests(listOf(latest), false)
                                            .copy(error = "Wniosek został wcześniej zmieniony. Pokazujemy aktualny stan.")
                                    }
                                }
                                .onFailure { reloadError ->
                                    _state.update { it.withApiError(reloadError) }
                                }
                        } else {
                            _state.update { it.withApiError(error) }
                        }
                    }
                _state.update { it.copy(isBusy = false) }
            } finally {
                // Unlocking in finally frees the lock even if the body throws, so later mutations
                // are not blocked for good.
                leaveMutationMutex.unlock()
                // This runs after unlock, so it does not find the lock still held by this call.
                consumePendingLeaveHint()
            }
        }
    }
}
