package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto

// Falls back to the just-created request when the list can't be reloaded.
internal suspend fun refreshLeaveRequests(
    model: DriverViewModel,
    created: DriverLeaveRequestDto,
): List<DriverLeaveRequestDto> = runCatching {
    // Any thrown error yields a one-element list holding only created.
    model.repository.leaveRequests()
}.getOrElse { listOf(created) }
