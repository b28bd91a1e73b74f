/*
 * Appends one list item showing the current error from UI state.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.routeFooterItem(
    state: DriverUiState
) = item { ErrorText(state.error) }
