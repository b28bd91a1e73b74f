package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.time.LocalDate

class RouteDateSelectorItems4(private val items: List<LocalDate>, private val selectedDate: String, private val onDate: (LocalDate) -> Unit) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(`$this$items`: LazyItemScope, p1: Int): Unit {
        val date: LocalDate = items[p1]
        // LocalDate.toString gives ISO yyyy-MM-dd, so selectedDate must use that exact form to
        // match.
        val selected: Boolean = (date.toString() == selectedDate)
        // Keyed on onDate and date so the chip gets a stable click lambda across recompositions.
        val onClick: () -> Unit =
            remember(onDate, date) { { onDate(date) } }
        DateSelectorChip(date = date, selected = selected, onClick = onClick)
    }
}
