/*
 * Data holder summarising a driver's leave pools, reminders and available request types, with
 * defaults for absent values.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeaveSummaryDto(
    val pools: List<DriverLeavePoolDto> = emptyList(),
    val dailyNormMinutes: Int = 480,
    val balanceConfigured: Boolean = false,
    val overdueQuantity: Int = 0,
    val visibleUsagePoolCodes: List<String> = listOf("ANNUAL", "ANNUAL_DISABILITY", "FORCE_MAJEURE", "CHILD_CARE_14", "CARE_LEAVE"),
    val availableTypes: List<LeaveRequestTypeDto> = emptyList(),
    val reminders: List<DriverLeaveReminderDto> = emptyList(),
)
