/*
 * Draws the outlined button that starts the app on offline data, as content placed inside an
 * AnimatedVisibility so that it animates in with it. A tap goes straight to the caller's
 * onUseOfflineNow callback, and the button holds no state of its own.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Content of the AnimatedVisibility that reveals the offline start; the scope itself is not used.
 */
@Composable
internal fun AnimatedVisibilityScope.StartupOfflineButtonContent(
    onUseOfflineNow: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The 12 dp gap is part of the animated content, so it appears and disappears together
        // with the button.
        Spacer(Modifier.height(12.dp))
        // heightIn keeps the button at least 48 dp tall but lets larger text make it taller. The
        // border and the label both use the theme's forest colour.
        OutlinedButton(
            onClick = onUseOfflineNow,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            border = BorderStroke(1.dp, TppTheme.colors.forest),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = TppTheme.colors.forest),
            shape = RoundedCornerShape(6.dp),
        ) { Text("Użyj danych offline teraz") }
    }
}
