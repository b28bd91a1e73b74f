/*
 * Holds the whole driver app screen state as one immutable value, covering login and one-time code
 * entry, the route day and its date window, stage requirements, upload and route action queues,
 * the leave request form and calendar, connectivity and diagnostics. Because every field is a val,
 * any change means building a new instance, normally by copy. The derived getters read these
 * fields on each access. They merge queued route actions into the server routes for display and
 * the selected route, and they add up pending and failed queue items so the screen can warn the
 * driver.
 */
package pl.lorveno.kierowca.ui

import java.time.LocalDate
import pl.lorveno.kierowca.data.model.AppUpdateDto
import pl.lorveno.kierowca.data.model.DispatchSheetReminderDto
import pl.lorveno.kierowca.data.model.DriverDto
import pl.lorveno.kierowca.data.model.DriverLeaveCalendarEntryDto
import pl.lorveno.kierowca.data.model.DriverLeaveDocumentDto
import pl.lorveno.kierowca.data.model.DriverLeaveForecastDto
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto
import pl.lorveno.kierowca.data.model.DriverLeaveSummaryDto
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.DriverRouteWorkflowDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.model.TachographReminderDto
import pl.lorveno.kierowca.data.upload.DispatchSheetUploadEntity
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.data.upload.PhotoUploadStatus
import pl.lorveno.kierowca.data.upload.RouteActionEntity
import pl.lorveno.kierowca.data.upload.RouteActionStatus
import pl.lorveno.kierowca.diagnostics.DiagnosticSnapshot
import pl.lorveno.kierowca.sync.LiveSyncConnectionState
import pl.lorveno.kierowca.ui.theme.AppThemeMode

/**
 * Defaults describe a cold start: loading is true and the screen is Initializing until data
 * arrives. The date defaults call LocalDate.now() only when the constructor runs without those
 * arguments, and copy passes the existing values along. So a state first built on the 10th keeps a
 * route window from the 3rd to the 11th until these fields are set explicitly.
 */
data class DriverUiState(
    val screen: DriverScreen = DriverScreen.Initializing,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val startupOfflineAvailable: Boolean = false,
    val phone: String = "",
    val otpCode: String = "",
    val otpConsentRequestId: Long = 0L,
    val otpRequestPending: Boolean = false,
    val otpResendAvailableAtEpochMillis: Long = 0L,
    val maskedPhone: String = "",
    val driver: DriverDto? = null,
    val routes: List<DriverRouteDto> = emptyList(),
    val selectedDate: String = LocalDate.now().toString(),
    val minRouteDate: String = LocalDate.now().minusDays(7).toString(),
    val maxRouteDate: String = LocalDate.now().plusDays(1).toString(),
    val autoRefreshSeconds: Int = 60,
    val allowGalleryUploads: Boolean = true,
    val allowRouteCompletion: Boolean = false,
    val requirePreciseLocationForPhotos: Boolean = false,
    val routeLocationMode: String = RouteLocationMode.Optional,
    val routeLocationEnabled: Boolean = false,
    val loadingPhotoRequirement: String = RouteStageRequirement.Required,
    val loadingWeightRequirement: String = RouteStageRequirement.Required,
    val unloadingPhotoRequirement: String = RouteStageRequirement.Required,
    val unloadingWeightRequirement: String = RouteStageRequirement.Required,
    val routeWorkflow: DriverRouteWorkflowDto? = null,
    val notifyNewRoutes: Boolean = false,
    val routeProgressNotificationEnabled: Boolean = true,
    val notificationPermissionDenied: Boolean = false,
    val selectedRoute: DriverRouteDto? = null,
    val selectedPhoto: RoutePhotoDto? = null,
    val routeStageWeightText: String = "",
    val routeStageNotesText: String = "",
    val routeStageCompletedStepIds: Set<String> = emptySet(),
    val routeActions: List<RouteActionEntity> = emptyList(),
    val visibleRouteActions: List<RouteActionEntity> = emptyList(),
    val photoUploads: List<PhotoUploadEntity> = emptyList(),
    val preparingPhotoUploads: List<PreparingPhotoUpload> = emptyList(),
    val queuedPhotoUploads: List<PhotoUploadEntity> = emptyList(),
    val dispatchSheetReminder: DispatchSheetReminderDto? = null,
    val tachographReminder: TachographReminderDto? = null,
    val tachographReminderSubmitting: Boolean = false,
    val appUpdate: AppUpdateDto? = null,
    val dispatchSheetUploads: List<DispatchSheetUploadEntity> = emptyList(),
    val leaveRequestsConfig: LeaveRequestsConfig? = null,
    val leaveSummary: DriverLeaveSummaryDto? = null,
    val leaveRequests: List<DriverLeaveRequestDto> = emptyList(),
    val selectedLeaveRequest: DriverLeaveRequestDto? = null,
    val leaveRequestDateFrom: String = LocalDate.now().toString(),
    val leaveRequestDateTo: String = LocalDate.now().toString(),
    val leaveRequestType: String = "URLOP",
    val leaveRequestMode: String = "days",
    val leaveRequestHoursText: String = "",
    val leaveRequestDetails: Map<String, String> = emptyMap(),
    val leaveRequestIdempotencyKey: String = "",
    val leaveRequestNote: String = "",
    val leaveForecast: DriverLeaveForecastDto? = null,
    val leaveForecastLoading: Boolean = false,
    val leaveDocuments: List<DriverLeaveDocumentDto> = emptyList(),
    val leaveDocumentUploading: Boolean = false,
    val leaveCalendarEntries: List<DriverLeaveCalendarEntryDto> = emptyList(),
    val leaveCalendarLoading: Boolean = false,
    val leaveCalendarLoadedUntil: String? = null,
    val leaveCalendarHasSelection: Boolean = false,
    val leaveCalendarSelectionAnchor: String? = null,
    val deletingPhotoIds: Set<String> = emptySet(),
    val completingRoute: Boolean = false,
    val imageAuthHeader: String? = null,
    val isOnline: Boolean = true,
    val serverConnectionState: ServerConnectionState = ServerConnectionState.Unknown,
    val realtimeConnectionState: LiveSyncConnectionState = LiveSyncConnectionState.Stopped,
    val showRealtimeReconnecting: Boolean = false,
    val isStale: Boolean = false,
    val lastServerSyncAtEpochMillis: Long? = null,
    val routeDayLiveUpdateMessage: String? = null,
    val themeMode: AppThemeMode = AppThemeMode.Default,
    val feedback: String? = null,
    val error: String? = null,
    val showLogoutWarning: Boolean = false,
    val pendingLogoutItems: Int = 0,
    val pendingDispatchUploads: Int = 0,
    val pendingGpsPoints: Int = 0,
    val oldestPendingGpsAtEpochMillis: Long? = null,
    val diagnostics: DiagnosticSnapshot? = null,
    val diagnosticsLoading: Boolean = false,
    val diagnosticsError: String? = null,
) {
    // Visible actions take precedence over stored ones with the same client action id.
    private val projectionActions: List<RouteActionEntity>
        get() = (visibleRouteActions + routeActions)
            .distinctBy { it.clientActionId }

    // Queued route actions are applied on top of the server routes before sorting. Completed
    // routes go last, the rest follow their ordering for the selected day; the sort is stable, so
    // routes that compare equal keep the server's order across refreshes.
    val displayRoutes: List<DriverRouteDto>
        get() = projectDriverRoutes(routes, projectionActions)
            .sortedWith(DriverRouteDayComparator(DriverRouteCompletedComparator(), this))

    // Uses the same merged action list as displayRoutes, so the detail view shows the same queued
    // changes as the list. It projects the stored selectedRoute object rather than looking it up
    // in routes. It is null when no route is selected and is recomputed on every read.
    val selectedRouteProjection: ProjectedDriverRoute?
        get() = selectedRoute
            ?.let { route -> projectDriverRoute(route, projectionActions) }

    // Null when nothing is selected; otherwise it is the selected route with queued route actions
    // applied.
    val displaySelectedRoute: DriverRouteDto?
        get() = selectedRouteProjection?.route

    // Counts work the driver started that the server has not settled. Photo uploads count unless
    // Confirmed or Cancelled, so failed ones still count. Visible route actions count unless
    // Confirmed, and routeActions that are not visible are ignored. Dispatch uploads are added as
    // a plain number. Example: photos in Confirmed, Cancelled and FailedPermanent give 1, two
    // unconfirmed actions give 2 and one dispatch upload gives 1, for a total of 4.
    private val pendingUserOperationalItems: Int
        get() =
            queuedPhotoUploads.count {
                // Photo upload status is compared against storageValue strings, while route action
                // status is compared to the enum directly.
                it.status != PhotoUploadStatus.Confirmed.storageValue &&
                    it.status != PhotoUploadStatus.Cancelled.storageValue
            } +
                visibleRouteActions.count { it.status != RouteActionStatus.Confirmed } +
                pendingDispatchUploads

    // GPS points waiting two minutes or longer while online need attention.
    val gpsQueueNeedsAttention: Boolean
        get() =
            isOnline &&
                oldestPendingGpsAtEpochMillis?.let { oldestEnqueuedAt ->
                    System.currentTimeMillis() - oldestEnqueuedAt >= 2 * 60_000L
                } == true

    // GPS points are added only when the device is offline, the server is Degraded or the GPS
    // queue is stale. Example: with 4 user items and 10 GPS points, being online, not degraded and
    // having a 30-second-old oldest point gives 4, while going offline gives 14. The result can
    // change as time passes with no state change, because gpsQueueNeedsAttention reads the current
    // clock.
    val pendingOperationalItems: Int
        get() =
            pendingUserOperationalItems +
                if (
                    isOnline &&
                    serverConnectionState != ServerConnectionState.Degraded &&
                    !gpsQueueNeedsAttention
                ) {
                    // On a healthy connection with a fresh GPS queue, no GPS points are counted.
                    0
                } else {
                    // All pending GPS points are counted, not only the stale ones.
                    pendingGpsPoints
                }

    // Flags only failures that will not clear by retrying: a photo upload in FailedPermanent, or a
    // visible route action in FailedPermanent or FailedConflict. A stale GPS queue also flags, but
    // only while online, so a GPS backlog built up offline raises nothing here. Dispatch uploads
    // and retryable failures never set this flag, even though they count in
    // pendingOperationalItems.
    val operationalQueueNeedsAttention: Boolean
        get() =
            queuedPhotoUploads.any { it.status == PhotoUploadStatus.FailedPermanent.storageValue } ||
                visibleRouteActions.any { it.status == RouteActionStatus.FailedPermanent || it.status == RouteActionStatus.FailedConflict } ||
                gpsQueueNeedsAttention
}
