/*
 * Draws a full-width row of two equal-height buttons for the diagnostics list. The first hands the
 * snapshot's plain-text report to copyDiagnosticReport and sets a caller-owned copied flag. The
 * second calls onRefresh. The refresh button reads state.diagnosticsLoading both to disable itself
 * and to swap its icon for a spinner, so taps are ignored while that flag is true.
 */
package pl.lorveno.kierowca.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.diagnostics.DiagnosticSnapshot
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
internal fun LazyItemScope.DiagnosticsItem(
    context: Context,
    snapshot: DiagnosticSnapshot,
    state: DriverUiState,
    onRefresh: () -> Unit,
    copied: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // copied.value is set after the copy call, and CopyReportButtonContent receives the same
        // MutableState, so it recomposes with the new value; nothing here resets it to false, so
        // clearing it is left to whoever owns the state.
        Button(
            onClick = {
                copyDiagnosticReport(context, snapshot.asPlainText())
                copied.value = true
            },
            modifier = Modifier
                .weight(1f)
                .height(52.dp),
            shape = MaterialTheme.shapes.small,
            colors = ButtonDefaults.buttonColors(
                containerColor = TppTheme.colors.navy,
            ),
            content = { CopyReportButtonContent(copied) },
        )
        OutlinedButton(
            onClick = onRefresh,
            modifier = Modifier.height(52.dp),
            enabled = !state.diagnosticsLoading,
            shape = MaterialTheme.shapes.small,
            border = BorderStroke(1.dp, TppTheme.colors.outline),
            content = {
                if (state.diagnosticsLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = TppTheme.colors.forest,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // A null contentDescription leaves the icon unannounced by accessibility
                    // services, and the button has no text label.
                    Icon(
                        imageVector = Icons.Outlined.Refresh,
                        contentDescription = null,
                        tint = TppTheme.colors.forest,
                    )
                }
            },
        )
    }
}
