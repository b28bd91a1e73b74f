/*
 * Shows the shared bottom navigation bar with Profile as the current screen, its height scaled
 * from the screen height by bottomNavigationHeightDp.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun ProfileScreenBottomBar(
    screenHeightDp: Int,
    onRoutes: () -> Unit,
    onProfile: () -> Unit,
) {
    StitchBottomBar(
            current = DriverScreen.Profile,
            height = bottomNavigationHeightDp(screenHeightDp).dp,
            onRoutes = onRoutes,
            onProfile = onProfile
    )
}
