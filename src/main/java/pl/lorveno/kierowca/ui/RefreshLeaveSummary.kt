/*
 * Fetches the leave summary, turning any exception into null for callers.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverLeaveSummaryDto

internal suspend fun refreshLeaveSummary(
    model: DriverViewModel,
): DriverLeaveSummaryDto? = runCatching {
    model.repository.leaveSummary()
}.getOrNull()
