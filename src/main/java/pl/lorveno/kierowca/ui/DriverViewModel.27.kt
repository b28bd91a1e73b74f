package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.diagnostics.AppDiagnostics
import pl.lorveno.kierowca.sync.DriverLiveSyncClient
import pl.lorveno.kierowca.sync.DriverRuntimeSyncState
import pl.lorveno.kierowca.sync.DriverSyncHint

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DriverRepository.fromContext(application)
    private val syncRepository = DriverSyncRepository.fromContext(application)
    private val liveSyncClient = DriverLiveSyncClient()

    private val _state = MutableStateFlow(DriverUiState())
    private var photoUploadsJob: Job? = null
    private var routeActionsJob: Job? = null
    private var dispatchSheetUploadsJob: Job? = null
    private var leaveCalendarRequestGeneration = 0L
    private var pushTokenRegisteredForDriverId: String? = null
    private var pendingLeaveHint: DriverSyncHint? = null

    private suspend fun consumePendingLeaveHint() {
        val hint = pendingLeaveHint ?: return
        // Cleared before loading, so a failed load drops the hint rather than retrying it. The
        // scope is saved only after a successful load.
        pendingLeaveHint = null
        if (!loadLeaveRequests(showLoading = false, navigateToList = false)) return
        syncRepository.saveSyncScope(hint.asScope())
    }

    private suspend fun refreshLoadedLeaveCalendar(hint: DriverSyncHint) {
        // The counter is bumped before the request starts, so any call that begins later makes the
        // results of earlier calls still in flight stale.
        val generation = leaveCalendarRequestGeneration + 1
        leaveCalendarRequestGeneration = generation
        val currentState = _state.value

        val rangeStart = LocalDate.now()
        // Reuses the saved end date when it parses and is not before today. An unparsable or past
        // value falls back to six months ahead minus one day, which gives a six-month window
        // ending the day before the same day of the month.
        val currentLoadedUntil = currentState.leaveCalendarLoadedUntil
            ?.let { value ->
                runCatching { LocalDate.parse(value) }.getOrNull()
            }
            ?.takeUnless { loadedUntil -> loadedUntil.isBefore(rangeStart) }
            ?: rangeStart.plusMonths(6).minusDays(1)
        val rangeEnd = currentLoadedUntil

        runCatching {
            repository.leaveCalendar(rangeStart.toString(), rangeEnd.toString())
        }.onSuccess { items ->
            // Responses of requests superseded by a newer one are ignored.
            if (generation == leaveCalendarRequestGeneration) {
                _state.update { it.copy(leaveRequests = items, leaveCalendarLoading = false, leaveCalendarLoadedUntil = rangeEnd.toString()) }
                syncRepository.saveSyncScope(hint.asScope())
            }
        }.onFailure { throwable ->
            if (generation == leaveCalendarRequestGeneration) {
                _state.update {
                    it.withApiError(throwable).copy(leaveCalendarLoading = false)
                }
            }
        }
    }

    private fun registerPushTokenIfAvailable(driverId: String) {
        // Skips only when already registered for this same driver; a different driver id registers
        // again.
        if (pushTokenRegisteredForDriverId == driverId) return
        // This catches only synchronous failures; failures of the token task arrive through the
        // failure listener.
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    viewModelScope.launch { registerPushTokenSuccess(token, driverId) }
                }
                .addOnFailureListener { throwable ->
                    reportHandledException("get_push_token", throwable, mapOf("driver_id" to driverId))
                }
        }.onFailure { throwable ->
            reportHandledException("register_push_token", throwable, mapOf("driver_id" to driverId))
        }
    }

    internal fun reportHandledException(operation: String, throwable: Throwable, extra: Map<String, Any?> = emptyMap()) {
        val apiError = ApiErrorMapper.map(throwable)
        // Errors not meant for non-fatal reporting are only logged.
        if (!ApiErrorMapper.shouldReportNonFatal(throwable)) {
            AppDiagnostics.log("network_failure: $operation: ${throwable.message ?: throwable.javaClass.simpleName}")
            return
        }
        AppDiagnostics.reportNonFatal(
            throwable,
            operation,
            buildMap {
                put("screen", _state.value.screen.name)
                put("api_error_kind", apiError.kind.name)
                put("api_error_code", apiError.code)
                put("api_status_code", apiError.statusCode)
                put("retryable", apiError.retryable)
                // Added last, so caller keys override the default entries with the same name.
                putAll(extra)
            },
        )
    }

    override fun onCleared() {
        DriverRuntimeSyncState.foreground = false
        DriverRuntimeSyncState.realtimeConnected = false
        liveSyncClient.close()
        photoUploadsJob?.cancel()
        routeActionsJob?.cancel()
        dispatchSheetUploadsJob?.cancel()
        super.onCleared()
    }
}
