/*
 * Request body for finishing a route: weight, notes and completed steps, with photos referenced by
 * client request IDs; notes and workflowVersion default null.
 */
package pl.lorveno.kierowca.data.model

data class FinishRouteBody(
    val clientActionId: String,
    val unloadingWeight: Double?,
    val occurredAt: String,
    val photoClientRequestIds: List<String>,
    val unloadingNotes: String? = null,
    val workflowVersion: String? = null,
    val completedStepIds: List<String> = emptyList(),
)
