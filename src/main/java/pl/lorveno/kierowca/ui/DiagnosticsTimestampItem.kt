/*
 * Shows a muted caption giving the time the diagnostic snapshot was generated. formatSyncTime
 * formats the time from the snapshot's epoch-millisecond field, and the caption spans the row with
 * 12 dp of space below it.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.diagnostics.DiagnosticSnapshot
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
internal fun LazyItemScope.DiagnosticsTimestampItem(snapshot: DiagnosticSnapshot) {
    Text(
        "Wygenerowano ${formatSyncTime(snapshot.generatedAtEpochMillis)}",
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        color = TppTheme.colors.muted,
        style = MaterialTheme.typography.labelMedium,
    )
}
