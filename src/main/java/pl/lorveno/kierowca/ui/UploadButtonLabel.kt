/*
 * Chooses the button text: "Dodaj dokument" when nothing is uploaded, otherwise "Zastąp dokument".
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pl.lorveno.kierowca.data.model.DriverLeaveDocumentDto

@Composable
fun RowScope.UploadButtonLabel(uploaded: DriverLeaveDocumentDto?) {
    Text(if (uploaded == null) "Dodaj dokument" else "Zastąp dokument")
}
