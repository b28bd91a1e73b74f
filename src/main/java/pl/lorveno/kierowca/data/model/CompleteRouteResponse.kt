/*
 * Reply to a route-completion request: success and already-completed flags, an optional message
 * and completion time, and the route itself.
 */
package pl.lorveno.kierowca.data.model

data class CompleteRouteResponse(
    val ok: Boolean,
    val alreadyCompleted: Boolean,
    val message: String?,
    val completedAt: String?,
    val route: DriverRouteDto
)
