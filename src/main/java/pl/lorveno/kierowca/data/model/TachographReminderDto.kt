/*
 * Describes a tachograph reminder: enabled and visible flags (both false by default), optional
 * texts, and a nullable task list.
 */
package pl.lorveno.kierowca.data.model

data class TachographReminderDto(
    val enabled: Boolean = false,
    val visible: Boolean = false,
    val title: String? = null,
    val message: String? = null,
    val confirmationLabel: String? = null,
    val tasks: List<TachographReminderTaskDto>? = null
)
