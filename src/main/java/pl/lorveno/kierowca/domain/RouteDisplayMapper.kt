/*
 * Turns a driver route record into card text, swapping blank fields for fixed placeholders.
 */
package pl.lorveno.kierowca.domain

import kotlin.math.roundToInt
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.driverLifecycleStatus

object RouteDisplayMapper {
    fun toCard(route: DriverRouteDto): RouteCardDisplay {
        // Contract code wins, then contract name; null or blank values fall through to the
        // contractor name.
        val contract = route.contractCode?.takeIf { it.isNotBlank() }
            ?: route.contractName?.takeIf { it.isNotBlank() }
            ?: route.contractorName
        // Zero, negative or missing distance gives an empty label; 12.6 becomes "13 km".
        val distance = route.distanceKm
            ?.takeIf { it > 0.0 }
            ?.let { "${it.roundToInt()} km" }
            .orEmpty()

        return RouteCardDisplay(
            id = route.id,
            origin = route.originName.ifBlank { "Start" },
            destination = route.destinationName.ifBlank { "Cel" },
            contractLabel = contract,
            time = route.startsAt.ifBlank { "--:--" },
            status = route.driverLifecycleStatus(),
            distanceLabel = distance,
        )
    }
}
