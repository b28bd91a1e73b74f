/*
 * Aggregates the startup payload: session and routes are always required, driver app settings may
 * be null, and every other section defaults to null when omitted.
 */
package pl.lorveno.kierowca.data.model

data class BootstrapResponse(
    val session: DriverSessionDto,
    val routes: RoutesBucketDto,
    val driverAppSettings: DriverAppSettingsDto?,
    val dispatchSheetReminder: DispatchSheetReminderDto? = null,
    val tachographReminder: TachographReminderDto? = null,
    val notificationPreferences: NotificationPreferencesDto? = null,
    val realtime: RealtimeConfigDto? = null,
    val syncState: SyncStateResponse? = null,
    val appUpdate: AppUpdateDto? = null,
)
