/*
 * Fills a row-scoped button with a leading graphic and a bold white label. While an upload is
 * queued the graphic is a 20 dp white spinner, otherwise it is a white camera icon, and a 10 dp
 * gap and actionLabel always follow.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.DispatchSheetButtonContent(hasQueuedUpload: Boolean, actionLabel: String) {
    // Only the leading graphic depends on hasQueuedUpload, and the label text is chosen separately
    // by the caller.
    if (hasQueuedUpload) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        // A null contentDescription keeps the icon out of accessibility output, and the adjacent
        // Text carries the meaning.
        Icon(Icons.Outlined.CameraAlt, contentDescription = null, tint = Color.White)
    }
    Spacer(Modifier.width(10.dp))
    Text(
        actionLabel,
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}
