/*
 * Sorts routes whose driver lifecycle status is "ZAKOŃCZONA" after all others, and leaves every
 * other pair tied for a following comparator.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.driverLifecycleStatus

internal class DriverRouteCompletedComparator : Comparator<DriverRouteDto> {
    override fun compare(o1: DriverRouteDto, o2: DriverRouteDto): Int {
        return compareValues(
            if (o1.driverLifecycleStatus() == "ZAKOŃCZONA") 1 else 0,
            if (o2.driverLifecycleStatus() == "ZAKOŃCZONA") 1 else 0,
        )
    }
}
