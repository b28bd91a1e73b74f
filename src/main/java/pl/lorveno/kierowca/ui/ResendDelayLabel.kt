package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ResendDelayLabel(
    resendDelaySeconds: Int
) {
    val seconds = resendDelaySeconds
    // Zero or negative shows the plain label; 30 gives "… za 30 s".
    Text(if (seconds > 0) "Wyślij kod ponownie za $seconds s" else "Wyślij kod ponownie")
}
