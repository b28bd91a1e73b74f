/*
 * Wraps a leave calendar comparator, breaking its ties by id so entries with equal keys order
 * repeatably.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverLeaveCalendarEntryDto

internal class LeaveCalendarThenByComparator(
    private val comparator: Comparator<DriverLeaveCalendarEntryDto>,
) : Comparator<DriverLeaveCalendarEntryDto> {

    override fun compare(a: DriverLeaveCalendarEntryDto, b: DriverLeaveCalendarEntryDto): Int {
        val byPrimary = comparator.compare(a, b)
        if (byPrimary != 0) return byPrimary

        // Reached only when the primary comparator reports a tie; equal ids still return zero.
        return compareValues(a.id, b.id)
    }
}
