package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private class ProfileScreenBottomBar(
    private val screenHeightDp: Int,
    private val onRoutes: () -> Unit,
    private val onProfile: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        StitchBottomBar(
                current = DriverScreen.Profile,
                height = bottomNavigationHeightDp(screenHeightDp).dp,
                onRoutes = onRoutes,
                onProfile = onProfile
        )
    }
}
