/*
 * Describes one action on a leave request, with an optional status change, comment and timestamp.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeaveRequestEventDto(
    val id: String,
    val action: String,
    val fromStatus: String? = null,
    val toStatus: String? = null,
    val comment: String? = null,
    val createdAt: String? = null,
)
