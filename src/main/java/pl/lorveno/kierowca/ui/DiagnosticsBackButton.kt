package pl.lorveno.kierowca.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

@Suppress("KotlinConstantConditions")
private class DiagnosticsBackButton(private val onBack: () -> Unit) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skips only when the low flag bits report no forced change and the composer permits
        // skipping. The button depends on nothing but onBack.
        if (changed and 0b0011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(
                -1120487466,
                changed,
                -1,
                "pl.lorveno.kierowca.ui.DiagnosticsScreen.<anonymous>.<anonymous> (DriverApp.kt:4214)"
            )
            // Always enabled. The icon comes from the shared content lambda64.
            IconButton(
                onClick = onBack,
                modifier = Modifier.Companion,
                enabled = true,
                interactionSource = null,
                content = ComposableSingletonDriverAppKt.lambda64
            )
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
