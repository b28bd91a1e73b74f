/*
 * Shows the brand header, its height derived from the screen height in dp.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun ProfileScreenHeader(
    screenHeightDp: Int,
) {
    StitchHeader(height = appBrandHeaderHeightDp(screenHeightDp).dp)
}
