package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ErrorTextItem(
    private val state: DriverUiState
) {
    /**
     * Passes state.error through directly, with no filtering here.
     */
    @Composable operator fun LazyItemScope.invoke() = ErrorText(state.error)
}
