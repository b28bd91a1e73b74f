package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable

/**
 * Top bar of the detail screen: DetailHeader with the back callback.
 */
@Composable
internal fun DetailHeaderContent(
    onBack: () -> Unit
) = DetailHeader(onBack)
