package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable

/**
 * Calling an instance renders DetailHeader with the stored back callback.
 */
private class DetailHeaderContent(
    private val onBack: () -> Unit
) {
    @Composable operator fun invoke() = DetailHeader(onBack)
}
