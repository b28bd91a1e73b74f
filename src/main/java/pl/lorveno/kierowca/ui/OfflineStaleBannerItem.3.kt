package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * List item that passes the whole UI state to OfflineStaleBanner.
 */
private class OfflineStaleBannerItem(
    private val state: DriverUiState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OfflineStaleBanner(state)
    }
}
