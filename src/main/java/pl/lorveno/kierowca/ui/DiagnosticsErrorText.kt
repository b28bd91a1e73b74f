package pl.lorveno.kierowca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Lazy list item that shows the diagnostics error as tinted text. The item scope is not used.
 */
@Suppress("KotlinConstantConditions")
private class DiagnosticsErrorText(private val state: DriverUiState) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        if (changed and 0b0001_0001 != 0b0001_0000 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(
                1349443029,
                changed,
                -1,
                "pl.lorveno.kierowca.ui.DiagnosticsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DriverApp.kt:4253)"
            )
            // The background comes before the padding, so the 8%-alpha error tint and small-shape
            // corners also cover the 14 dp inset. The text sits on top in full error colour.
            Text(
                text = state.diagnosticsError,
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .background(TppTheme.colors.error.copy(0.08f), MaterialTheme.shapes.small)
                    .padding(14.dp),
                color = TppTheme.colors.error,
                style = MaterialTheme.typography.bodyMedium
            )
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
