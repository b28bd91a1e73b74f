/*
 * Pairs a display label with the route lifecycle action it stands for.
 */
package pl.lorveno.kierowca.ui

data class RouteLifecycleActionUi(
    val label: String,
    val action: RouteLifecycleAction
)
