/*
 * Names the two route lifecycle actions: starting and finishing a route.
 */
package pl.lorveno.kierowca.ui

enum class RouteLifecycleAction {
    Start,
    Finish
}
