/*
 * Request payload carrying the list of task id strings to acknowledge.
 */
package pl.lorveno.kierowca.data.model

data class AcknowledgeTachographReminderBody(
    val taskIds: List<String>,
)
