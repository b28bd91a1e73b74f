/*
 * Builds the horizontal day picker for the route list from the minimum, maximum and selected dates
 * in DriverUiState. routeSelectorDates turns the two ISO date strings into a list of days.
 * RouteDateSelector lays out one chip per day, and each chip reports its ISO string through
 * onDate.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
internal fun LazyItemScope.RoutesDateFilter(
    state: DriverUiState,
    onDate: (String) -> Unit,
) {
    RouteDateSelector(
        selectedDate = state.selectedDate,
        minDate = state.minRouteDate,
        maxDate = state.maxRouteDate,
        onDate = onDate,
    )
}

/**
 * One chip per day from minDate to maxDate, both inclusive, scrolled so the selected day shows.
 * Dates that cannot be read leave the row empty.
 */
@Composable
internal fun RouteDateSelector(
    selectedDate: String,
    minDate: String,
    maxDate: String,
    onDate: (String) -> Unit,
) {
    val items: List<LocalDate> = remember(minDate, maxDate) { routeSelectorDates(minDate, maxDate) }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = items.indexOfFirst { it.toString() == selectedDate }.coerceAtLeast(0),
    )
    LazyRow(state = listState, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items, key = { it.toString() }) { date ->
            val selected: Boolean = (date.toString() == selectedDate)
            val onClick: () -> Unit =
                remember(onDate, date) { { onDate(date.toString()) } }
            DateSelectorChip(date = date, selected = selected, onClick = onClick)
        }
    }
}

internal fun routeSelectorDates(minDate: String, maxDate: String): List<LocalDate> {
    val first = runCatching { LocalDate.parse(minDate) }.getOrNull() ?: return emptyList()
    val last = runCatching { LocalDate.parse(maxDate) }.getOrNull() ?: return emptyList()
    // The step returns null past the last day, which ends the sequence. takeWhile handles a first
    // day already after the last, which gives an empty list. A minDate three days before maxDate
    // gives four days.
    return generateSequence(first) { it.plusDays(1).takeUnless { next -> next.isAfter(last) } }
        .takeWhile { !it.isAfter(last) }
        .toList()
}
