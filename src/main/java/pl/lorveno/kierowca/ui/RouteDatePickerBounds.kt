/*
 * Groups a route date picker's selected date with its minimum and maximum dates.
 */
package pl.lorveno.kierowca.ui

import java.time.LocalDate

data class RouteDatePickerBounds(
    val selectedDate: LocalDate,
    val minDate: LocalDate,
    val maxDate: LocalDate
)
