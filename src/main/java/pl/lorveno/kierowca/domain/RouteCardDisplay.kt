/*
 * Holds the finished text for one route card, ready to display.
 */
package pl.lorveno.kierowca.domain

data class RouteCardDisplay(
    val id: String,
    val origin: String,
    val destination: String,
    val contractLabel: String,
    val time: String,
    val status: String,
    val distanceLabel: String,
)
