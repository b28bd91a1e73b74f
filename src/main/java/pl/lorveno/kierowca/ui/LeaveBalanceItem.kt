/*
 * Lazy-list item wrapper that shows LeaveBalanceOverview for the state and adds nothing else.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.LeaveBalanceItem(
    state: DriverUiState
) {
    LeaveBalanceOverview(state)
}
