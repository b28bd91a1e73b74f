package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.DriverRepository

internal class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: DriverRepository
    private val _state: MutableStateFlow<DriverUiState>
    val state: StateFlow<DriverUiState>

    /**
     * Keeps only digits, commas and dots, up to five characters; for example "12,5h" becomes
     * "12,5". Changing the hours drops the stale forecast.
     */
    fun updateLeaveRequestHours(value: String) {
        _state.update {
            it.copy(
                leaveRequestHours = value
                    .filter { ch -> ch.isDigit() || ch == ',' || ch == '.' }
                    .take(5),
                leaveForecast = null,
            )
        }
    }

    fun updateLeaveRequestDetail(field: String, value: String) {
        _state.update {
            it.copy(
                leaveRequestDetails = it.leaveRequestDetails + (field to value),
                leaveForecast = null,
            )
        }
    }

    fun updateLeaveRequestNote(value: String) {
        _state.update { it.copy(leaveRequestNote = value) }
    }

    fun selectLeaveCalendarDate(date: String) {
        // A date string that does not parse is ignored, leaving the state unchanged.
        val selected = runCatching { LocalDate.parse(date) }.getOrNull() ?: return
        // Past days cannot be picked, but today can.
        if (selected.isBefore(LocalDate.now())) return
        _state.update { current ->
            val anchor = current.leaveCalendarSelectionAnchor
            if (current.leaveCalendarHasSelection && anchor != null) {
                // Second click closes the range started at the anchor date.
                val start = LocalDate.parse(anchor)
                // Taking min and max makes the range valid whichever day is clicked second, so
                // from is never after to.
                val from = minOf(start, selected).toString()
                val to = maxOf(start, selected).toString()
                current.copy(
                    leaveRequestDateFrom = from,
                    leaveRequestDateTo = to,
                    leaveCalendarSelectionAnchor = null,
                    leaveCalendarHasSelection = true,
                    leaveFormError = null,
                )
            } else {
                // The first click selects one day and remembers it as the anchor for the closing
                // click.
                current.copy(
                    leaveRequestDateFrom = date,
                    leaveRequestDateTo = date,
                    leaveCalendarSelectionAnchor = date,
                    leaveCalendarHasSelection = true,
                    leaveFormError = null,
                )
            }
        }
    }

    fun continueAddLeaveRequestFromCalendar() {
        val current = _state.value
        if (!current.leaveCalendarHasSelection) {
            _state.update { it.copy(leaveFormError = "Wybierz termin urlopu w kalendarzu.") }
            return
        }
        _state.update {
            it.copy(
                screen = DriverScreen.AddLeaveRequest,
                leaveRequestDateTo = if (it.leaveRequestMode == "hours") it.leaveRequestDateFrom else it.leaveRequestDateTo,
                leaveForecast = null,
                error = null,
                leaveFormError = null,
            )
        }
    }

    fun reopenLeaveCalendarFromDraft() {
        if (!DriverLeaveRequestUiRules.isFeatureVisible(_state.value.leaveRequestsConfig)) return
        _state.update { it.copy(screen = DriverScreen.LeaveCalendar, error = null, leaveFormError = null) }
        // The calendar is loaded only when nothing has been loaded yet.
        if (_state.value.leaveCalendarLoadedUntil == null) {
            loadMoreLeaveCalendarMonths(reset = true)
        }
    }

    fun refreshLeaveForecast() {
        val current = _state.value
        // The loading flag stops a second forecast request while one is in flight.
        if (!current.isOnline || current.leaveForecastLoading) return
        if (!current.leaveCalendarHasSelection) {
            _state.update { it.copy(leaveFormError = "Najpierw wybierz termin nieobecności.") }
            return
        }
        val type = selectedLeaveRequestType() ?: run {
            _state.update { it.copy(leaveFormError = "Wybierz rodzaj nieobecności.") }
            return
        }
        // settlementMode is left out of the required-field check.
        val missingRequired = type.requiredFields
            .filterNot { it == "settlementMode" }
            .firstOrNull { current.leaveRequestDetails[it].isNullOrBlank() }
        if (missingRequired != null) {
            _state.update {
                it.copy(
                    leaveFormError = "Uzupełnij pole „${DriverLeaveRequestUiRules.fieldLabel(missingRequired)}”.",
                )
            }
            return
        }
        // In hours mode a null result means the hour count is missing or unusable.
        val minutes = requestedLeaveMinutes(current)
        if (current.leaveRequestMode == "hours" && minutes == null) {
            _state.update {
                it.copy(leaveFormError = "Wpisz liczbę godzin, o które chcesz wnioskować.")
            }
            return
        }
        viewModelScope.launch {
            // The request uses the state captured when refresh started, not edits made while it
            // runs.
            val request = current
            _state.update { it.copy(leaveForecast = null, leaveForecastLoading = true) }
            runCatching {
                repository.leaveForecast(
                    from = request.leaveRequestDateFrom,
                    to = request.leaveRequestDateTo,
                    typeId = request.leaveRequestType,
                    mode = request.leaveRequestMode,
                    requestedMinutes = minutes,
                    details = request.leaveRequestDetails,
                )
            }.onSuccess { forecast ->
                _state.update { it.copy(leaveForecast = forecast) }
            }.onFailure { error ->
                _state.update { withApiError(it, error) }
            }
            // Runs after both success and failure, so the loading flag is always reset.
            _state.update { it.copy(leaveForecastLoading = false) }
        }
    }

}
