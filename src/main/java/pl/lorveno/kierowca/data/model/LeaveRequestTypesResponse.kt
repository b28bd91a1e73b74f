/*
 * Wraps a list of leave request types, defaulting to an empty list.
 */
package pl.lorveno.kierowca.data.model

data class LeaveRequestTypesResponse(
    val data: List<LeaveRequestTypeDto> = emptyList(),
)
