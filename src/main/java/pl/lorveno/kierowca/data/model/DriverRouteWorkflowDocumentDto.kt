/*
 * Describes one document a workflow step lists; requirement defaults to "required".
 */
package pl.lorveno.kierowca.data.model

data class DriverRouteWorkflowDocumentDto(
    val id: String,
    val label: String,
    val description: String = "",
    val requirement: String = "required",
)
