package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private class ProfileScreenHeader(
    private val screenHeightDp: Int,
) {
    @Composable
    operator fun invoke() {
        // Header height comes from appBrandHeaderHeightDp for this screen height.
        StitchHeader(height = appBrandHeaderHeightDp(screenHeightDp).dp)
    }
}
