/*
 * Driver summary for a leave calendar entry; the name and phone may be null.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeaveCalendarDriverDto(
    val id: String,
    val displayName: String?,
    val phoneNumber: String?
)
