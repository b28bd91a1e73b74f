/*
 * Builds the route stage checklist used when there is no workflow. The weight row passes only for
 * non-blank text with no submit blocker, and the attachment count and requirement strings go
 * straight to RouteStageChecklist.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.runtime.Composable

@Composable
internal fun RouteStageNoWorkflowItem(showWeightInput: Boolean, state: DriverUiState, weightRequirement: String, attachmentCount: Int, stage: String, photoRequirement: String) {
        // null when the weight input is hidden, so the checklist skips the weight row
        val weightResult: Boolean? =
            if (showWeightInput) (!state.routeStageWeightText.trim().isBlank() && routeStageSubmitBlocker(state.routeStageWeightText,
                1, 0, weightRequirement, RouteStageRequirement.Optional) == null) else null
        // Only the exact stage "loading" gets the loading photo label; every other stage gets the
        // generic one.
        RouteStageChecklist(weightPassed = weightResult, photoCount = attachmentCount,
            photoLabel = if (stage == "loading") "Zdjęcie załadunku" else "Zdjęcie etapu",
            weightRequirement = weightRequirement, photoRequirement = photoRequirement)
    }
