/*
 * Renders the "Nie teraz" text button, which calls the supplied callback to dismiss the
 * location-permission dialog.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun DismissLocationPermissionButton(dismissLocationPermissionDialog: () -> Unit) {
    TextButton(
        onClick = dismissLocationPermissionDialog,
        content = { Text("Nie teraz") },
    )
}
