/*
 * Loads the leave summary; a thrown exception becomes a failed Result.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverLeaveSummaryDto

internal suspend fun DriverViewModel.loadLeaveSummary(): Result<DriverLeaveSummaryDto> =
    runCatching { repository.leaveSummary() }
