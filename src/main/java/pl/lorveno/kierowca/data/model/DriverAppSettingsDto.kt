/*
 * Carries driver app settings as one immutable value: a date window held as strings, a past-day
 * limit, a refresh interval, feature flags, requirement strings and nested workflow and
 * leave-request configs.
 */
package pl.lorveno.kierowca.data.model

/**
 * The first six parameters are required and non-null. The next three are nullable but have no
 * default, so callers must still pass them. The rest default to null and may be omitted.
 */
data class DriverAppSettingsDto(
    val minDate: String,
    val maxDate: String,
    val today: String,
    val selectedDate: String,
    val maxPastDays: Int,
    val autoRefreshSeconds: Int,
    val allowGalleryUploads: Boolean?,
    val allowRouteCompletion: Boolean?,
    val requirePreciseLocationForPhotos: Boolean?,
    val routeLocationMode: String? = null,
    val loadingPhotoRequirement: String? = null,
    val loadingWeightRequirement: String? = null,
    val unloadingPhotoRequirement: String? = null,
    val unloadingWeightRequirement: String? = null,
    val routeWorkflow: DriverRouteWorkflowDto? = null,
    val dispatchSheetRemindersEnabled: Boolean? = null,
    val dispatchSheetOnFridays: Boolean? = null,
    val dispatchSheetOnLastWorkingDay: Boolean? = null,
    val tachographRemindersEnabled: Boolean? = null,
    val leaveRequests: LeaveRequestsConfigDto? = null,
)
