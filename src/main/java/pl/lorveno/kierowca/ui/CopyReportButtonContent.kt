/*
 * Builds the label of the copy-report button: a copy icon, an 8 dp gap, and bold text that
 * switches to the copied wording once the caller sets the shared flag.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Content of the copy-report button. It reads copied.value here, so flipping that flag
 * recomposes this label.
 */
@Composable
internal fun RowScope.CopyReportButtonContent(copied: MutableState<Boolean>) {
    // The icon has a null content description because the text beside it already names the action.
    Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier)
    Spacer(Modifier.width(8.dp))
    Text(if (copied.value) "Skopiowano" else "Kopiuj raport", fontWeight = FontWeight.Bold)
}
