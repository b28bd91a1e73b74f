/*
 * Leave calendar entry with a nullable date range, a type, a status and a non-null driver summary.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeaveCalendarEntryDto(
    val id: String,
    val dateFrom: String?,
    val dateTo: String?,
    val type: String,
    val typeLabel: String? = null,  // tekstowa etykieta typu
    val status: String,
    val driver: DriverLeaveCalendarDriverDto
)
