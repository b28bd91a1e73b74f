/*
 * Route stage header that forwards the back action and title to DetailHeader.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable

@Composable
internal fun RouteStageTopBar(onBack: () -> Unit, title: String) {
        DetailHeader(onBack = onBack, title = title)
}
