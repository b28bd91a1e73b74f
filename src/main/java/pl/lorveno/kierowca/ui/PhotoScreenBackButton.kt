/*
 * Draws a back-arrow icon button that calls onBack when tapped.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun PhotoScreenBackButton(
    onBack: () -> Unit,
) {
        IconButton(
                onClick = onBack
        ) {
            // The auto-mirrored arrow flips in right-to-left layouts, and the description is what
            // accessibility services read aloud.
            Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Wstecz"
            )
        }
    }
