/*
 * Draws a back-arrow icon button that calls onBack when tapped.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The "Wstecz" content description gives this icon-only button a spoken label for accessibility
 * services.
 */
@Composable
internal fun DiagnosticsBackButton(onBack: () -> Unit) {
    // Always enabled. The button depends on nothing but onBack.
    IconButton(
        onClick = onBack,
        modifier = Modifier,
        enabled = true,
        interactionSource = null,
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Wstecz") }
    )
}
