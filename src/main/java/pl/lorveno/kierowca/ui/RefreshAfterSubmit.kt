/*
 * After a submit, reloads the request list and leave summary concurrently and returns them paired.
 * A failed list reload yields just the created request, and a failed summary yields null.
 */
package pl.lorveno.kierowca.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto
import pl.lorveno.kierowca.data.model.DriverLeaveSummaryDto

internal suspend fun refreshAfterSubmit(
    model: DriverViewModel,
    created: DriverLeaveRequestDto,
): Pair<List<DriverLeaveRequestDto>, DriverLeaveSummaryDto?> = coroutineScope {
    val requestsDeferred = async { refreshLeaveRequests(model, created) }
    val summaryDeferred = async { refreshLeaveSummary(model) }
    requestsDeferred.await() to summaryDeferred.await()
}
