/*
 * Groups a versioned route workflow into separate loading and unloading stages; customized
 * defaults false.
 */
package pl.lorveno.kierowca.data.model

data class DriverRouteWorkflowDto(
    val version: String,
    val customized: Boolean = false,
    val loading: DriverRouteStageWorkflowDto,
    val unloading: DriverRouteStageWorkflowDto,
)
