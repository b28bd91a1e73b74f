package pl.lorveno.kierowca.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.NavigationPointDto

private class ManifestSectionItem(
    private val route: DriverRouteDto,
    private val state: DriverUiState,
    private val context: Context
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The navigation lambda is remembered per context, so recomposition keeps the same
        // onNavigate instance unless the context changes.
        ManifestSection(
            route = route,
            selectedDate = state.selectedDate,
            onNavigate = remember(context) { { point: NavigationPointDto -> openNavigation(context, point) } }
        )
    }
}
