package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable

/**
 * Bottom bar slot; effectiveSubmitBlocker goes to the bar as its blocker, null meaning none.
 */
private class RouteStageScreenContent2(private val submitLabel: String, private val effectiveSubmitBlocker: String?, private val onSubmit: () -> Unit) : @Composable () -> Unit {
    @Composable
    override operator fun invoke(): Unit {
        RouteStageSubmitBar(submitLabel = submitLabel, blocker = effectiveSubmitBlocker,
            onSubmit = onSubmit)
    }
}
