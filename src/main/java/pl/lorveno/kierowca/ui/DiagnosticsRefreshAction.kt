package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

@Suppress("KotlinConstantConditions")
private class DiagnosticsRefreshAction(
    private val onRefresh: () -> Unit,
    private val state: DriverUiState
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(topAppBar: RowScope, composer: Composer, changed: Int) {
        // The RowScope receiver is never read, so its change bits are not tested. Only bit 0 and
        // bit 4 decide whether to skip.
        if (changed and 0b0001_0001 != 0b0001_0000 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(
                700744447,
                changed,
                -1,
                "pl.lorveno.kierowca.ui.DiagnosticsScreen.<anonymous>.<anonymous> (DriverApp.kt:4219)"
            )
            // Disabled while diagnosticsLoading is true, so a new refresh cannot start from here
            // until the current load ends.
            IconButton(
                onClick = onRefresh,
                modifier = Modifier.Companion,
                enabled = !state.diagnosticsLoading,
                interactionSource = null,
                content = ComposableSingletonDriverAppKt.lambda65
            )
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
