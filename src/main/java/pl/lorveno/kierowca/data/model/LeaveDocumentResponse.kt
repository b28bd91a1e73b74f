/*
 * Wraps a single driver leave document under a required data field.
 */
package pl.lorveno.kierowca.data.model

data class LeaveDocumentResponse(
    val data: DriverLeaveDocumentDto,
)
