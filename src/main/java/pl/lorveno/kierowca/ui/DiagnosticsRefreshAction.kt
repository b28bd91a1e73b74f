/*
 * Draws a refresh icon button that calls onRefresh and is disabled while diagnostics are loading.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun RowScope.DiagnosticsRefreshAction(
    onRefresh: () -> Unit,
    state: DriverUiState
) {
    // Disabling the button while state.diagnosticsLoading is true stops a tap from calling
    // onRefresh again before the current load ends.
    IconButton(
        onClick = onRefresh,
        modifier = Modifier,
        enabled = !state.diagnosticsLoading,
        interactionSource = null,
        content = { Icon(Icons.Outlined.Refresh, contentDescription = "Odśwież") }
    )
}
