/*
 * Posts one notification for a newly added route. `enqueue` schedules unique, network-constrained
 * work keyed by the route id. `doWork` then fetches the route from `DriverRepository`, builds the
 * title and texts with `NewRouteNotificationFormatter`, and posts a notification that opens
 * `MainActivity` with the route id. Each outcome ends as success or retry: a missing id, a 404,
 * disabled notifications and a `SecurityException` end the work, while retryable non-auth errors
 * retry under the exponential backoff set in `enqueue`.
 */
package pl.lorveno.kierowca.sync

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.R
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.rethrowIfCancellation
import pl.lorveno.kierowca.diagnostics.AppDiagnostics
import pl.lorveno.kierowca.data.sync.NetworkMonitor
import retrofit2.HttpException

class NewRouteNotificationWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    private val repository = DriverRepository(appContext)

    override suspend fun doWork(): Result {
        // A false network check returns retry instead of failing, so the request stays queued and
        // backoff applies.
        if (!NetworkMonitor(applicationContext).isCurrentlyValidated()) {
            return Result.retry()
        }
        // A missing or blank id ends successfully so it is never retried.
        val routeId = inputData.getString(KEY_ROUTE_ID)?.takeIf { it.isNotBlank() } ?: return Result.success()
        return try {
            val route = repository.route(routeId).route
            // Checked only after the fetch, so a fetch error is still reported while notifications
            // are off.
            if (!applicationContext.canShowNotifications()) {
                return Result.success()
            }
            createChannel(applicationContext)
            // Uses the date passed to `enqueue` when the fetched route has none.
            val title = NewRouteNotificationFormatter.title(route.routeDate ?: inputData.getString(KEY_DATE))
            val summary = NewRouteNotificationFormatter.collapsedText(route)
            val expandedSummary = NewRouteNotificationFormatter.expandedText(route)
            val launchIntent = Intent(applicationContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(MainActivity.EXTRA_ROUTE_ID, route.id)
            }
            // The request code and the notification id both use `route.id.hashCode()`, so a repeat
            // for the same route replaces its earlier intent (`FLAG_UPDATE_CURRENT`) and
            // notification instead of adding another.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                route.id.hashCode(),
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(summary)
                .setStyle(NotificationCompat.BigTextStyle().bigText(expandedSummary))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            // Permission can be withdrawn between the check and this call, so a
            // `SecurityException` ends the work without a report.
            try {
                NotificationManagerCompat.from(applicationContext).notify(route.id.hashCode(), notification)
            } catch (_: SecurityException) {
                return Result.success()
            }
            Result.success()
        } catch (error: Throwable) {
            // Runs before any other handling, ahead of the 404 check and the mapping.
            error.rethrowIfCancellation()
            // A 404 for the route finishes with no diagnostics report and no retry.
            if (error is HttpException && error.code() == 404) {
                return Result.success()
            }
            val apiError = ApiErrorMapper.map(error)
            AppDiagnostics.reportNonFatal(
                error,
                "new_route_notification_worker",
                mapOf(
                    "route_id" to routeId,
                    "api_error_kind" to apiError.kind.name,
                    "api_error_code" to apiError.code,
                    "api_status_code" to apiError.statusCode,
                    "retryable" to apiError.retryable,
                ),
            )
            // Auth errors never retry, even when marked retryable, and every other non-retryable
            // error ends as success, so this worker only returns success or retry.
            if (apiError.retryable && apiError.kind != ApiErrorKind.Auth) Result.retry() else Result.success()
        }
    }

    /**
     * Called on every notification, ahead of posting, so the channel exists before `notify` uses
     * `CHANNEL_ID`.
     */
    private fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Nowe kursy",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Powiadomienia o nowych kursach dodanych przez spedytora."
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Below Android 13 there is no runtime notification permission, so only the app-level enabled
     * state decides.
     */
    private fun Context.canShowNotifications(): Boolean {
        val permissionAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        return permissionAllowed && NotificationManagerCompat.from(this).areNotificationsEnabled()
    }

    companion object {
        private const val KEY_ROUTE_ID = "routeId"
        private const val KEY_DATE = "date"
        private const val CHANNEL_ID = "new_routes"

        /**
         * Blank or null ids are dropped here, before any work is queued.
         */
        fun enqueue(context: Context, routeId: String?, date: String?) {
            if (routeId.isNullOrBlank()) return
            val input = Data.Builder()
                .putString(KEY_ROUTE_ID, routeId)
                .putString(KEY_DATE, date)
                .build()
            // With `EXPONENTIAL` and 30 seconds, retries wait about 30, 60, then 120 seconds.
            val request = OneTimeWorkRequestBuilder<NewRouteNotificationWorker>()
                .setInputData(input)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // `REPLACE` makes a second `enqueue` for the same route cancel the pending or running
            // work for it and start the new request.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "driver-new-route-notification-$routeId",
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
