/*
 * One tachograph reminder task: its id, type and display label.
 */
package pl.lorveno.kierowca.data.model

data class TachographReminderTaskDto(
    val id: String,
    val type: String,
    val label: String
)
