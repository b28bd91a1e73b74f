/*
 * Shows a large countdown label that cross-fades each time its text changes. Under the label is a
 * fixed small note in the muted colour. The note says the offline mode only helps if routes were
 * saved on the phone earlier. The composable is an extension on ColumnScope, so callers can only
 * place it inside a column. It then stacks its own content in a padded inner column, centred
 * horizontally.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
internal fun ColumnScope.StartupCountdownContent(
    countdownLabel: String,
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Content is keyed by string equality, so recomposing with the same label plays no
        // animation. The old text fades out in 140 ms while the new one takes 180 ms to fade in,
        // so the outgoing label is gone before the new one is fully visible.
        AnimatedContent(
            targetState = countdownLabel,
            transitionSpec = {
                fadeIn(animationSpec = tween(180)) togetherWith
                    fadeOut(animationSpec = tween(140))
            },
            label = "startup-offline-countdown",
        ) { label ->
            Text(
                text = label,
                color = TppTheme.colors.ink,
                fontSize = 30.sp,
                lineHeight = 36.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // This is a small fixed gap, so the note stays close under the label whatever the label's
        // line count.
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Jeśli kursy były wcześniej zapisane w telefonie.",
            color = TppTheme.colors.muted,
            fontSize = 12.sp,
        )
    }
}
