package pl.lorveno.kierowca.ui

/**
 * The screens DriverApp switches between. StartRoute and LoadingWeight belong to the loading
 * stage, FinishRoute to the unloading stage.
 */
enum class DriverScreen {
    Initializing,
    Phone,
    Otp,
    Routes,
    Detail,
    StartRoute,
    LoadingWeight,
    FinishRoute,
    Photo,
    PhotoQueue,
    Profile,
    Diagnostics,
    LeaveRequests,
    LeaveRequestDetail,
    AddLeaveRequest,
    LeaveCalendar,
}
