package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy-list item rendering the leave balance overview from the held state.
 */
internal class LeaveBalanceItem(
    private val state: DriverUiState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LeaveBalanceOverview(state)
    }
}
