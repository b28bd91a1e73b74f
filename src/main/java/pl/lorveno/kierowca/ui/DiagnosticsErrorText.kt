package pl.lorveno.kierowca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Lazy list item that shows the diagnostics error as tinted text. The item scope is not used; the
 * caller adds the item only while there is an error.
 */
@Composable
internal fun LazyItemScope.DiagnosticsErrorText(state: DriverUiState) {
    // The background comes before the padding, so the 8%-alpha error tint and small-shape
    // corners also cover the 14 dp inset. The text sits on top in full error colour.
    Text(
        text = state.diagnosticsError.orEmpty(),
        modifier = Modifier
            .fillMaxWidth()
            .background(TppTheme.colors.error.copy(0.08f), MaterialTheme.shapes.small)
            .padding(14.dp),
        color = TppTheme.colors.error,
        style = MaterialTheme.typography.bodyMedium
    )
}
