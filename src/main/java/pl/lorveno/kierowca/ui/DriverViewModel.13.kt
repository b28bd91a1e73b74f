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
import pl.lorveno.kierowca.data.model.DriverLeaveCalendarEntryDto

class DriverViewModel(
    application: Application
) : AndroidViewModel(application) {
    internal val repository = DriverRepository(application.applicationContext)
    private val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state

    private var leaveCalendarRequestGeneration: Long = 0

    // Loads the leave calendar in six-month windows, either from today or
    // continuing after the last loaded day, and merges the result into the state.
    fun loadMoreLeaveCalendarMonths(reset: Boolean) {
        val current = _state.value
        // Calls made while a window is loading are dropped, resets included.
        if (!DriverLeaveRequestUiRules.isFeatureVisible(current.leaveRequestsConfig) ||
            current.leaveCalendarLoading
        ) {
            return
        }
        if (!current.isOnline) {
            _state.update {
                it.copy(leaveCalendarError = "Kalendarz urlopów wymaga połączenia z internetem.")
            }
            return
        }
        val loadedUntil = current.leaveCalendarLoadedUntil
        val from = if (!reset && loadedUntil != null) {
            // An unparseable stored end date restarts loading from today instead of failing.
            runCatching { LocalDate.parse(loadedUntil).plusDays(1) }
                .getOrDefault(LocalDate.now())
        } else {
            LocalDate.now()
        }
        // The window is inclusive at both ends: a window starting on the 1st of a month ends on
        // the last day of the fifth month after it.
        val to = from.plusMonths(6).minusDays(1)
        // Responses from requests superseded by a newer one are ignored.
        val generation = ++leaveCalendarRequestGeneration
        viewModelScope.launch {
            // A reset clears entries and the loaded end before the request, so a failed reset
            // leaves the calendar empty.
            _state.update { s ->
                s.copy(
                    leaveCalendarEntries = if (reset) emptyList() else s.leaveCalendarEntries,
                    leaveCalendarLoading = true,
                    leaveCalendarLoadedUntil = if (reset) null else s.leaveCalendarLoadedUntil
                )
            }
            runCatching { repository.leaveCalendar(from.toString(), to.toString()) }
                .onSuccess { entries ->
                    if (generation == leaveCalendarRequestGeneration) {
                        // An entry returned by more than one window is kept once, ordered by start
                        // date and then id.
                        _state.update { s ->
                            s.copy(
                                leaveCalendarEntries = (s.leaveCalendarEntries + entries)
                                    .distinctBy { it.id }
                                    .sortedWith(
                                        compareBy<DriverLeaveCalendarEntryDto> { it.dateFrom }
                                            .thenBy { it.id }
                                    ),
                                leaveCalendarLoading = false,
                                leaveCalendarLoadedUntil = to.toString()
                            )
                        }
                    }
                }
                .onFailure { error ->
                    if (generation == leaveCalendarRequestGeneration) {
                        // The loaded end stays unchanged, so the next call retries the same
                        // window.
                        _state.update { it.withApiError(error).copy(leaveCalendarLoading = false) }
                    }
                }
        }
    }
}
