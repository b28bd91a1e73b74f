/*
 * Describes one workflow step; description and documents default to empty, requirement to
 * "required".
 */
package pl.lorveno.kierowca.data.model

data class DriverRouteWorkflowStepDto(
    val id: String,
    val type: String,
    val title: String,
    val description: String = "",
    val requirement: String = "required",
    val documents: List<DriverRouteWorkflowDocumentDto> = emptyList(),
)
