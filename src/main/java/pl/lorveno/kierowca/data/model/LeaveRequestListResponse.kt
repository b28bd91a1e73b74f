/*
 * Wraps a list of driver leave requests, defaulting to an empty list.
 */
package pl.lorveno.kierowca.data.model

data class LeaveRequestListResponse(
    val data: List<DriverLeaveRequestDto> = emptyList(),
)
