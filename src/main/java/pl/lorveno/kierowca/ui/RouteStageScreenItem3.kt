package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RouteStageScreenItem3(private val showWeightInput: Boolean, private val state: DriverUiState, private val weightRequirement: String, private val attachmentCount: Int, private val stage: String, private val photoRequirement: String) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(`$this$item`: LazyItemScope): Unit {
        // null when the weight input is hidden, so the checklist skips the weight row
        val weightResult: Boolean? =
            if (showWeightInput) (!state.routeStageWeightText.trim().isBlank() && routeStageSubmitBlocker(state.routeStageWeightText,
                1, 0, weightRequirement, "optional") == null) else null
        // The photo label reads "Zdjęcie załadunku" only for the "loading" stage, otherwise
        // "Zdjęcie etapu".
        RouteStageChecklist(weightPassed = weightResult, photoCount = attachmentCount,
            photoLabel = if (stage == "loading") "Zdjęcie załadunku" else "Zdjęcie etapu",
            weightRequirement = weightRequirement, photoRequirement = photoRequirement)
    }
}
