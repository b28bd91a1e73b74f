/*
 * Holds the string values of a route location mode: disabled, optional or required.
 */
package pl.lorveno.kierowca.ui

object RouteLocationMode {
    const val Disabled = "disabled"
    const val Optional = "optional"
    const val Required = "required"
}
