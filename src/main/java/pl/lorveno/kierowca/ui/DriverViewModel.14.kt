package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import pl.lorveno.kierowca.data.DriverRepository

class DriverViewModel(
    application: Application,
    private val repository: DriverRepository,
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(DriverUiState(biometricAuthAvailable = biometricAuthenticationAvailable(application)))
    val state: StateFlow<DriverUiState> = _state

    /**
     * Guards leave mutations; tryLock means a second tap while one runs is dropped, not queued.
     */
    private val leaveMutationMutex = Mutex()

    fun submitLeaveRequest() {
        // All checks and the request use this one snapshot, not later edits.
        val snapshot = _state.value
        if (!DriverLeaveRequestUiRules.isFeatureVisible(snapshot.leaveRequestsConfig)) return
        if (!snapshot.isOnline) {
            _state.update { it.copy(leaveRequestError = "Wysłanie wniosku wymaga połączenia z internetem.") }
            return
        }
        val forecast = snapshot.leaveForecast
        if (forecast == null) {
            _state.update {
                it.copy(leaveRequestError = "Najpierw wybierz \u201eSprawdź wniosek\u201d, aby zobaczyć jego podsumowanie.")
            }
            return
        }
        if (!forecast.sufficientBalance) {
            _state.update {
                it.copy(leaveRequestError = "Nie możesz wysłać tego wniosku, ponieważ dostępne saldo jest za małe.")
            }
            return
        }
        // Another leave mutation is already running.
        if (!leaveMutationMutex.tryLock()) return
        // Compares the dates as text. LocalDate.toString() gives ISO yyyy-MM-dd, so "2024-03-05" <
        // "2024-03-10" matches date order only when the stored date uses the same format.
        if (snapshot.leaveRequestDateFrom < LocalDate.now().toString()) {
            _state.update { it.copy(leaveRequestError = "Data od nie może być z przeszłości.") }
            // The lock is already held here, so this early return must release it; otherwise every
            // later submit would fail tryLock and return silently.
            leaveMutationMutex.unlock()
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, leaveRequestInfo = null, leaveRequestError = null) }
            try {
                runCatching {
                    // A blank idempotency key is replaced by a fresh random UUID, and a blank note
                    // is sent as null.
                    repository.createLeaveRequest(
                        snapshot.leaveRequestDateFrom,
                        snapshot.leaveRequestDateTo,
                        snapshot.leaveRequestType,
                        snapshot.leaveRequestMode,
                        requestedLeaveMinutes(snapshot),
                        snapshot.leaveRequestDetails,
                        snapshot.leaveRequestIdempotencyKey.ifBlank { UUID.randomUUID().toString() },
                        snapshot.leaveRequestNote.takeIf { it.isNotBlank() },
                    )
                }.onSuccess { created ->
                    // Reload the request list and the balance summary after the new request is stored.
                    val (requests, summary) = coroutineScope {
                        // Both reloads run in parallel; coroutineScope returns only after both
                        // finish.
                        val requestsAsync = async { repository.getLeaveRequests() }
                        // A failed summary load becomes null, and the previous summary is kept
                        // below.
                        val summaryAsync = async { runCatching { repository.getLeaveSummary() }.getOrNull() }
                        requestsAsync.await() to summaryAsync.await()
                    }
                    _state.update {
                        it.copy(
                            screen = DriverScreen.LeaveRequestDetail,
                            leaveSummary = summary ?: it.leaveSummary,
                            leaveRequests = requests,
                            selectedLeaveRequest = created,
                            leaveRequestValidationIssues = emptyList(),
                            leaveRequestInfo = if (created.balanceConfigurationRequired) {
                                "Wniosek zapisano. Kadry muszą jeszcze potwierdzić saldo, zanim będzie można go zaakceptować."
                            } else {
                                "Gotowe. Wniosek został wysłany i odpowiednia część salda jest już zarezerwowana."
                            },
                            leaveRequestError = null,
                        )
                    }
                }.onFailure { error ->
                    _state.update { it.withApiError(error) }
                }
                _state.update { it.copy(isLoading = false) }
            } finally {
                // Runs on success, failure or cancellation, so the mutex is always freed once the
                // launched job ends.
                leaveMutationMutex.unlock()
                consumePendingLeaveHint()
            }
        }
    }
}
