package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RouteStageErrorItem(
    private val state: DriverUiState,
) {
    @Composable
    fun LazyItemScope.Content() {
                // The error is passed on without any null or blank check.
                ErrorText(state.error)
    }
}
