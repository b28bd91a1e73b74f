package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy-list item content that captures this state, so newer state needs a new lambda.
 */
@Suppress("unused")
internal fun OfflineStaleBannerItem(state: DriverUiState): @Composable LazyItemScope.() -> Unit = {
    OfflineStaleBanner(state)
}
