/*
 * Provides the photo queue screen header by passing the back callback and a fixed title to
 * DetailHeader.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable

@Composable
internal fun PhotoQueueHeader(onBack: () -> Unit) {
    DetailHeader(onBack, "Kolejka zdjęć")
}
