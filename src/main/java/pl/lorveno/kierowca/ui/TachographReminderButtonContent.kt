/*
 * Fills the inside of a row-based button that confirms a tachograph reminder: a spinner or check
 * icon, a gap, then a bold label, all drawn in white.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.model.TachographReminderDto

@Composable
internal fun RowScope.TachographReminderButtonContent(
    submitting: Boolean,
    reminder: TachographReminderDto?,
) {
    // While submitting is true, a 20 dp spinner takes the place of the check icon, so the row
    // always has one leading element.
    if (submitting) {
        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = Color.White)
    }
    Spacer(Modifier.width(10.dp))
    // The reminder's confirmationLabel is used only when it is present and not blank. A null
    // reminder, a null label or a label such as "  " falls back to "Wykonano".
    Text(text = reminder?.confirmationLabel?.takeIf { it.isNotBlank() } ?: "Wykonano", color = Color.White, fontWeight = FontWeight.Bold)
}
