/*
 * Shows an app update banner's action label as bold white text.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Being a RowScope extension, it can only be called inside a Row.
 */
@Composable
internal fun RowScope.AppUpdateBannerLabel(update: AppUpdateBannerUi) {
    Text(update.actionLabel, color = Color.White, fontWeight = FontWeight.Bold)
}
