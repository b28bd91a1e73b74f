/*
 * Returns both outcomes paired, request first, after coroutineScope has waited for both loads.
 * Each outcome is a Result, so callers can handle a failed request and a failed document list
 * separately.
 */
package pl.lorveno.kierowca.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import pl.lorveno.kierowca.data.model.DriverLeaveDocumentDto
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto

// Loads the leave request and its documents in parallel.
internal suspend fun loadLeaveRequestWithDocuments(
    model: DriverViewModel,
    id: String,
): Pair<Result<DriverLeaveRequestDto>, Result<List<DriverLeaveDocumentDto>>> = coroutineScope {
    val requestDeferred = async { model.loadLeaveRequest(id) }
    val documentsDeferred = async { model.loadLeaveDocuments(id) }
    requestDeferred.await() to documentsDeferred.await()
}
