/*
 * Adds one list item with the route manifest for the selected date.
 */
package pl.lorveno.kierowca.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.NavigationPointDto

internal fun LazyListScope.routeHeaderItem(
    route: DriverRouteDto,
    state: DriverUiState,
    context: Context
) {
    item {
        // The navigation lambda is remembered per context so recompositions reuse it. Each tap
        // opens navigation for the chosen point.
        ManifestSection(
            route = route,
            selectedDate = state.selectedDate,
            onNavigate = remember(context) { { point: NavigationPointDto -> openNavigation(context, point) } }
        )
    }
}
