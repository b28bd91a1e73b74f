/*
 * Shows the resend-code label, with the remaining seconds while the delay is above zero (30 gives
 * "za 30 s").
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ResendDelayLabel(
    resendDelaySeconds: Int
) {
    Text(if (resendDelaySeconds > 0) "Wyślij kod ponownie za $resendDelaySeconds s" else "Wyślij kod ponownie")
}
