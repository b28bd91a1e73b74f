/*
 * Wraps a list of driver leave documents, defaulting to an empty list.
 */
package pl.lorveno.kierowca.data.model

data class LeaveDocumentListResponse(
    val data: List<DriverLeaveDocumentDto> = emptyList(),
)
