package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable

/**
 * Header slot that hands onBack and title unchanged to DetailHeader.
 */
private class RouteStageScreenContent1(private val onBack: () -> Unit, private val title: String) : @Composable () -> Unit {
    @Composable
    override operator fun invoke(): Unit {
        DetailHeader(onBack = onBack, title = title)
    }
}
