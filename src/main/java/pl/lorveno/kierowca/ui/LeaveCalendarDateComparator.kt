/*
 * Orders leave calendar entries by dateFrom as text; a null date becomes empty, so it sorts first.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverLeaveCalendarEntryDto

internal class LeaveCalendarDateComparator : Comparator<DriverLeaveCalendarEntryDto> {

    override fun compare(a: DriverLeaveCalendarEntryDto, b: DriverLeaveCalendarEntryDto): Int {
        return compareValues(a.dateFrom ?: "", b.dateFrom ?: "")
    }
}
