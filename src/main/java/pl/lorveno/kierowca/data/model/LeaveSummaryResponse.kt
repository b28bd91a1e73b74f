/*
 * Wraps a single driver leave summary under a required data field.
 */
package pl.lorveno.kierowca.data.model

data class LeaveSummaryResponse(
    val data: DriverLeaveSummaryDto,
)
