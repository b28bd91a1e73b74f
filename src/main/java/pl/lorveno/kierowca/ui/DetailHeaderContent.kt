package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable

/**
 * Calling an instance renders DetailHeader with the stored back callback.
 */
@Composable
internal fun DetailHeaderContent(
    onBack: () -> Unit
) = DetailHeader(onBack)
