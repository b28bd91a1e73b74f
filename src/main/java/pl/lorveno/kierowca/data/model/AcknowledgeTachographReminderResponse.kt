/*
 * Reply pairing a success flag with the resulting tachograph reminder state.
 */
package pl.lorveno.kierowca.data.model

data class AcknowledgeTachographReminderResponse(
    val ok: Boolean,
    val tachographReminder: TachographReminderDto,
)
