/*
 * Wraps a single driver leave request under a required data field.
 */
package pl.lorveno.kierowca.data.model

data class LeaveRequestResponse(
    val data: DriverLeaveRequestDto,
)
