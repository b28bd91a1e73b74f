/*
 * Carries one coded reminder message, optionally tied to a pool id.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeaveReminderDto(
    val code: String,
    val message: String,
    val poolId: Int? = null,
)
