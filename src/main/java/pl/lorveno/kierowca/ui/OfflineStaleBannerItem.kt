package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class OfflineStaleBannerItem(
    private val state: DriverUiState
) {
    /**
     * Declared on LazyItemScope, so it is callable only within a lazy list item.
     */
    @Composable operator fun LazyItemScope.invoke() = OfflineStaleBanner(state)
}
