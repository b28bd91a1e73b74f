/*
 * Wraps a list of driver leave calendar entries, defaulting to empty.
 */
package pl.lorveno.kierowca.data.model

data class LeaveCalendarResponse(
    val data: List<DriverLeaveCalendarEntryDto> = emptyList(),
)
