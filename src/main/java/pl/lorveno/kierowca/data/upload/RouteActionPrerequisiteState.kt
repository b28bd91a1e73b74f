/*
 * Outcome of checking whether a finish action's earlier start allows sending.
 */
package pl.lorveno.kierowca.data.upload

enum class RouteActionPrerequisiteState {
    Ready,
    Waiting,
    Failed,
}
