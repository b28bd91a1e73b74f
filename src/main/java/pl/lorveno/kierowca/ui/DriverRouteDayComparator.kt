/*
 * Breaks the ties of a wrapped route comparator with routeDayOrdering against the selected date of
 * the DriverUiState given at construction; any nonzero result from the wrapped comparator is
 * returned unchanged.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverRouteDto

internal class DriverRouteDayComparator(
    private val comparator: Comparator<DriverRouteDto>,
    private val state: DriverUiState,
) : Comparator<DriverRouteDto> {
    override fun compare(o1: DriverRouteDto, o2: DriverRouteDto): Int {
        val comparison = comparator.compare(o1, o2)
        if (comparison != 0) return comparison
        return compareValues(
            routeDayOrdering(o1, state.selectedDate),
            routeDayOrdering(o2, state.selectedDate),
        )
    }
}
