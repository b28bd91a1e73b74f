/*
 * Holds the string values of a route stage requirement, the same three strings as
 * RouteLocationMode.
 */
package pl.lorveno.kierowca.ui

object RouteStageRequirement {
    const val Disabled = "disabled"
    const val Optional = "optional"
    const val Required = "required"
}
