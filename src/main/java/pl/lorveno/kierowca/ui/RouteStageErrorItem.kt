/*
 * Renders the route stage footer as the state's current error text.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable

@Composable
internal fun RouteStageFooterItem(
    state: DriverUiState,
) {
                ErrorText(state.error)
    }
