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
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverRepository

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: DriverRepository = ServiceLocator.driverRepository(application)
    private val resourceResolver = AndroidResourceResolver()
    private val connectivityMonitor = AndroidConnectivityMonitor(application)
    private val bridgeSmsPolicyGateway = AndroidBridgeSmsPolicyGateway(
        BridgePreferencesStore(
            context = application,
            securityGuard = ServiceLocator.securityGuard(),
        )
    )
    private val bridgeSmsSupport = BridgeSmsSupport()
    private val scannerUsbTransport = ScannerUsbTransport()

    private val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state

    init {
        observeConnectivity()
        restoreSession()
    }

    fun openLeaveRequest(id: String) {
        // Does nothing while the leave-request feature is hidden by config.
        if (!DriverLeaveRequestUiRules.isFeatureVisible(_state.value.leaveRequestsConfig)) return
        // When offline, a cached request is shown if there is one. Otherwise the screen stays put
        // and only the message changes.
        if (!_state.value.isOnline) {
            val cachedRequest = _state.value.leaveRequests.firstOrNull { it.id == id }
            _state.update {
                it.copy(
                    selectedLeaveRequest = cachedRequest ?: it.selectedLeaveRequest,
                    screen = if (cachedRequest != null) DriverScreen.LeaveRequestDetail else it.screen,
                    statusMessage = "Szczegóły wniosku wymagają połączenia z internetem.",
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, statusMessage = null) }
            // The request and its attachment list are fetched independently; a failed list still shows the request.
            val (requestResult, attachmentsResult) = coroutineScope {
                // Each call is wrapped in runCatching so a failure becomes a Result. An exception
                // escaping one async would cancel its sibling and the whole coroutineScope.
                val request = async { runCatching { repository.leaveRequest(id) } }
                val attachments = async { runCatching { repository.leaveRequestAttachments(id).documents } }
                request.await() to attachments.await()
            }
            requestResult.onSuccess { request ->
                _state.update {
                    it.copy(
                        selectedLeaveRequest = request,
                        selectedLeaveRequestAttachments = attachmentsResult.getOrDefault(emptyList()),
                        screen = DriverScreen.LeaveRequestDetail,
                        statusMessage = attachmentsResult.exceptionOrNull()?.let { error ->
                            "Nie udało się pobrać listy dokumentów. ${ApiErrorMapper.map(error).message}"
                        },
                    )
                }
            }.onFailure { error ->
                _state.update { it.withApiError(error) }
            }
            // Runs after both the success and the failure branch, so the loading flag is always
            // cleared.
            _state.update { it.copy(isLoading = false) }
        }
    }

    fun openAddLeaveRequest() {
        val leaveConfig = _state.value.leaveRequestsConfig
        if (!DriverLeaveRequestUiRules.isFeatureVisible(leaveConfig)) return
        if (!_state.value.isOnline) {
            _state.update {
                it.copy(statusMessage = "Złożenie wniosku urlopowego wymaga połączenia z internetem.")
            }
            return
        }
        val types = _state.value.leaveSummary?.availableTypes.orEmpty()
        if (types.isEmpty()) {
            viewModelScope.launch {
                _state.update { it.copy(isLoading = true, statusMessage = null) }
                runCatching { repository.leaveSummary() }
                    .onSuccess { summary ->
                        _state.update { it.copy(isLoading = false, leaveSummary = summary) }
                        // Runs after the summary has been stored, because beginLeaveRequestDraft
                        // reads the types from state. On failure no draft is opened.
                        beginLeaveRequestDraft(leaveConfig)
                    }
                    .onFailure { error ->
                        _state.update { current -> current.withApiError(error).copy(isLoading = false) }
                    }
            }
            return
        }
        beginLeaveRequestDraft(leaveConfig)
    }

    private fun beginLeaveRequestDraft(leaveConfig: LeaveRequestsConfig?) {
        // The date is in ISO-8601 form (yyyy-MM-dd), and both ends of the range start on today.
        val today = LocalDate.now().toString()
        val firstType = _state.value.leaveSummary?.availableTypes?.firstOrNull()
        // The type falls back from the first summary type, to the first configured type, to
        // "URLOP". The mode defaults to "days".
        val type = firstType?.value ?: leaveConfig?.types?.firstOrNull() ?: "URLOP"
        val mode = firstType?.requestModes?.firstOrNull() ?: "days"
        _state.update {
            it.copy(
                screen = DriverScreen.AddLeaveRequest,
                leaveRequestDateFrom = today,
                leaveRequestDateTo = today,
                leaveRequestType = type,
                leaveRequestMode = mode,
                leaveRequestHoursText = "",
                leaveRequestDetails = buildMap {
                    // settlementMode is seeded only when the type lists it as required, and it
                    // mirrors the chosen mode.
                    if (firstType?.requiredFields.orEmpty().contains("settlementMode")) {
                        put("settlementMode", mode)
                    }
                },
                leaveRequestKey = UUID.randomUUID().toString(),
                leaveRequestNotices = "",
                leaveRequestSchedule = null,
                leaveRequestAttachments = emptyList(),
                leaveRequestQuota = null,
                leaveRequestQuotaOverrideRequested = false,
                leaveRequestQuotaError = null,
                errorMessage = null,
                statusMessage = null,
            )
        }
    }

    fun updateLeaveRequestType(type: String) {
        val selectedType = _state.value.leaveSummary?.availableTypes.orEmpty().firstOrNull { it.value == type }
        // An unknown type still gets set, with mode "days" and empty details.
        val mode = selectedType?.requestModes?.firstOrNull() ?: "days"
        _state.update {
            it.copy(
                leaveRequestType = type,
                leaveRequestMode = mode,
                leaveRequestHoursText = "",
                leaveRequestDetails = buildMap {
                    if (selectedType?.requiredFields.orEmpty().contains("settlementMode")) {
                        put("settlementMode", mode)
                    }
                },
                leaveRequestSchedule = null,
                statusMessage = null,
            )
        }
    }

    fun updateLeaveRequestMode(mode: String) {
        val selectedType = selectedLeaveRequestType() ?: return
        // A mode the current type doesn't offer is ignored, and so is any mode when the type isn't
        // found in the summary.
        if (selectedType.requestModes.contains(mode).not()) return
        _state.update {
            it.copy(
                leaveRequestMode = mode,
                leaveRequestDateTo = if (mode == "hours") it.leaveRequestDateFrom else it.leaveRequestDateTo,
                leaveRequestHoursText = if (mode == "hours") it.leaveRequestHoursText else "",
                leaveRequestDetails = if (selectedType.requiredFields.contains("settlementMode")) {
                    // Only the settlementMode entry is replaced, and other details are kept.
                    // Switching to hours sets it to "hours".
                    it.leaveRequestDetails + ("settlementMode" to mode)
                } else {
                    it.leaveRequestDetails
                },
                leaveRequestSchedule = null,
                statusMessage = null,
            )
        }
    }

}
