/*
 * Wraps the repository's leave request fetch so a thrown exception becomes a failed Result.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto

internal suspend fun fetchLeaveRequests(viewModel: DriverViewModel): Result<List<DriverLeaveRequestDto>> =
    runCatching { viewModel.repository.leaveRequests() }
