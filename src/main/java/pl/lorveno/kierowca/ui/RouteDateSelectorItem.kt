package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * List item that limits the date selector to the state's minimum and maximum route dates.
 */
private class RouteDateSelectorItem(
    private val state: DriverUiState,
    private val onDate: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        RouteDateSelector(
            selectedDate = state.selectedDate,
            minDate = state.minRouteDate,
            maxDate = state.maxRouteDate,
            onDate = onDate,
        )
    }
}
