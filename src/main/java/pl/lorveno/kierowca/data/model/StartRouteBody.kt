/*
 * Carries an action id, occurrence time as a string, photo request ids and an optional loading
 * weight; loadingNotes and workflowVersion default to null, completedStepIds to empty.
 */
package pl.lorveno.kierowca.data.model

data class StartRouteBody(
    val clientActionId: String,
    val loadingWeight: Double?,
    val occurredAt: String,
    val photoClientRequestIds: List<String>,
    val loadingNotes: String? = null,
    val workflowVersion: String? = null,
    val completedStepIds: List<String> = emptyList()
)
