/*
 * Loads one leave request by id; a thrown exception becomes a failed Result.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto

internal suspend fun DriverViewModel.loadLeaveRequest(id: String): Result<DriverLeaveRequestDto> =
    runCatching { repository.leaveRequest(id) }
