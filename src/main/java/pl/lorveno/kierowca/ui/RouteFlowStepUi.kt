/*
 * Describes one route flow step for display; dateLabel defaults to null when not given.
 */
package pl.lorveno.kierowca.ui

data class RouteFlowStepUi(
    val key: String,
    val title: String,
    val state: RouteFlowStepState,
    val stateLabel: String,
    val dateLabel: String? = null
)
