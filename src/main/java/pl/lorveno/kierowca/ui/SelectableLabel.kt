package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Label of an option button: the text, and a check icon once the option is chosen.
 */
@Composable
internal fun RowScope.optionLabelContent(
    label: String,
    active: Boolean,
) {
    // Weight 1f takes the rest of the row, which keeps the check icon at the trailing end.
    Text(label, modifier = Modifier.weight(1f), textAlign = TextAlign.Start)
    // The icon appears only when active. Its description announces the selection to screen
    // readers.
    if (active) Icon(Icons.Outlined.CheckCircle, contentDescription = "Wybrano")
}
