/*
 * String constants naming the three route workflow step kinds, compared as plain strings.
 */
package pl.lorveno.kierowca.ui

object RouteWorkflowStepType {
    const val Confirmation = "confirmation"
    const val Weight = "weight"
    const val Photos = "photos"
}
