/*
 * Holds the steps of one route stage, with no steps by default.
 */
package pl.lorveno.kierowca.data.model

data class DriverRouteStageWorkflowDto(
    val steps: List<DriverRouteWorkflowStepDto> = emptyList(),
)
