/*
 * Loads leave documents by id; a thrown exception becomes a failed Result.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverLeaveDocumentDto

internal suspend fun DriverViewModel.loadLeaveDocuments(id: String): Result<List<DriverLeaveDocumentDto>> =
    runCatching { repository.leaveDocuments(id) }
