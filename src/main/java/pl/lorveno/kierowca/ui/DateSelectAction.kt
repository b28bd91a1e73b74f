package pl.lorveno.kierowca.ui

import java.time.LocalDate

internal class DateSelectAction(
    private val onDate: (String) -> Unit,
    private val date: LocalDate,
) : () -> Unit {
    override fun invoke() {
        // LocalDate.toString gives the ISO-8601 yyyy-MM-dd form.
        onDate(date.toString())
    }
}
