/*
 * Holds dispatch-sheet reminder state; built without arguments it is disabled, not due,
 * "not_required" and not uploadable.
 */
package pl.lorveno.kierowca.data.model

data class DispatchSheetReminderDto(
    val enabled: Boolean = false,
    val dueToday: Boolean = false,
    val workDate: String? = null,
    val reason: String? = null,
    val availableUntil: String? = null,
    val status: String = "not_required",
    val photo: DispatchSheetPhotoDto? = null,
    val canUpload: Boolean = false
)
