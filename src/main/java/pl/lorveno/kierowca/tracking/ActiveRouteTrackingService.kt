package pl.lorveno.kierowca.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.R
import pl.lorveno.kierowca.data.model.DriverDto
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.upload.RoutePointOutbox
import pl.lorveno.kierowca.diagnostics.AppDiagnostics
import pl.lorveno.kierowca.sync.NewRouteNotificationFormatter

/**
 * Foreground location service of the one active route: every fix from the platform providers is
 * queued in RoutePointOutbox, whose worker sends the points when there is a network and reports
 * arrival back through markArrived.
 */
class ActiveRouteTrackingService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val outbox by lazy { RoutePointOutbox(applicationContext) }
    private var routeId: String? = null
    private var driverId: String? = null
    private var listening = false

    private val listener = LocationListener { location ->
        val route = routeId ?: return@LocationListener
        val driver = driverId ?: return@LocationListener
        val battery = getSystemService(BatteryManager::class.java)
        // The capacity property is negative when the device cannot tell, which is sent as no value.
        val level = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it >= 0 }
        val charging = battery?.isCharging == true
        scope.launch {
            runCatching { outbox.enqueue(route, driver, location, level, charging, UPLOAD_DELAY_SECONDS) }
                .onFailure { AppDiagnostics.reportNonFatal(it, "route_point_enqueue", mapOf("route_id" to route)) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every start call comes here, also for the route already tracked, so the notification follows
     * the latest route data and setting. Not sticky: a service the system killed is not restarted
     * from the background, where Android refuses location in the foreground; the app starts it
     * again when it next looks at its routes.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nextRouteId = intent?.getStringExtra(EXTRA_ROUTE_ID)
        val nextDriverId = intent?.getStringExtra(EXTRA_DRIVER_ID)
        if (nextRouteId == null || nextDriverId == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        createChannel(this)
        val notification = trackingNotification(
            routeId = nextRouteId,
            summary = intent.getStringExtra(EXTRA_ROUTE_SUMMARY).orEmpty(),
            details = intent.getStringExtra(EXTRA_ROUTE_DETAILS).orEmpty(),
            progressEnabled = intent.getBooleanExtra(EXTRA_PROGRESS_ENABLED, true),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(TRACKING_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(TRACKING_NOTIFICATION_ID, notification)
        }
        routeId = nextRouteId
        driverId = nextDriverId
        activeRouteId = nextRouteId
        if (!listening) requestLocationUpdates()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java)?.removeUpdates(listener)
        listening = false
        if (activeRouteId == routeId) activeRouteId = null
        super.onDestroy()
    }

    /**
     * GPS needs the precise permission; with the approximate one alone only the network provider is
     * asked. The callers start the service only with one of the two granted.
     */
    private fun requestLocationUpdates() {
        val manager = getSystemService(LocationManager::class.java) ?: return
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val providers = listOfNotNull(
            LocationManager.GPS_PROVIDER.takeIf { fine },
            LocationManager.NETWORK_PROVIDER,
        ).filter { it in manager.allProviders }
        try {
            providers.forEach { provider ->
                manager.requestLocationUpdates(provider, LOCATION_INTERVAL_MILLIS, LOCATION_MIN_DISTANCE_METERS, listener, Looper.getMainLooper())
            }
            listening = true
        } catch (error: SecurityException) {
            // The permission was taken back after the caller checked it: nothing can be tracked.
            AppDiagnostics.reportNonFatal(error, "route_tracking_location_updates", mapOf("route_id" to routeId))
            stopSelf()
        }
    }

    /**
     * With the progress notification on, the route and its places show while it is driven; with it
     * off, Android still requires a notification, so a quiet one says only that location is sent.
     */
    private fun trackingNotification(routeId: String, summary: String, details: String, progressEnabled: Boolean): Notification {
        val builder = NotificationCompat.Builder(this, TRACKING_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(routeIntent(this, routeId, MainActivity.ROUTE_TARGET_DETAIL))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
        return if (progressEnabled) {
            builder
                .setContentTitle("Kurs w trakcie")
                .setContentText(summary)
                .setStyle(NotificationCompat.BigTextStyle().bigText(details))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()
        } else {
            builder
                .setContentTitle("Lokalizacja kursu")
                .setContentText("Położenie aktywnego kursu jest wysyłane do spedycji.")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build()
        }
    }

    companion object {
        private const val EXTRA_ROUTE_ID = "routeId"
        private const val EXTRA_DRIVER_ID = "driverId"
        private const val EXTRA_ROUTE_SUMMARY = "routeSummary"
        private const val EXTRA_ROUTE_DETAILS = "routeDetails"
        private const val EXTRA_PROGRESS_ENABLED = "progressNotificationEnabled"
        private const val TRACKING_CHANNEL_ID = "active_route"
        private const val ARRIVAL_CHANNEL_ID = "route_arrival"
        private const val ARRIVAL_NOTIFICATION_TAG = "route_arrival"
        private const val TRACKING_NOTIFICATION_ID = 4107
        private const val LOCATION_INTERVAL_MILLIS = 30_000L
        private const val LOCATION_MIN_DISTANCE_METERS = 25f

        /**
         * Points wait this long before the worker runs, so a few fixes travel in one batch.
         */
        private const val UPLOAD_DELAY_SECONDS = 20L

        /**
         * The route the running service tracks, kept here so stop(routeId) from a worker can tell
         * whether it is meant without starting the service.
         */
        @Volatile
        private var activeRouteId: String? = null

        /**
         * Routes whose unloading place was reached in this process; the next refresh of the routes
         * would otherwise start tracking them again.
         */
        private val arrivedRouteIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

        fun start(
            context: Context,
            route: DriverRouteDto,
            driver: DriverDto,
            progressNotificationEnabled: Boolean,
        ) {
            if (route.arrivedAt != null || route.id in arrivedRouteIds) return
            // The route is described as in the new-route notification: places and contract.
            val intent = Intent(context, ActiveRouteTrackingService::class.java)
                .putExtra(EXTRA_ROUTE_ID, route.id)
                .putExtra(EXTRA_DRIVER_ID, driver.id)
                .putExtra(EXTRA_ROUTE_SUMMARY, NewRouteNotificationFormatter.collapsedText(route))
                .putExtra(EXTRA_ROUTE_DETAILS, NewRouteNotificationFormatter.expandedText(route))
                .putExtra(EXTRA_PROGRESS_ENABLED, progressNotificationEnabled)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Without a route id the service stops whatever it tracks; with one, only when it tracks that
         * route. stopService is used because a worker in the background may not start a service.
         */
        fun stop(context: Context, routeId: String? = null) {
            if (routeId != null && routeId != activeRouteId) return
            context.stopService(Intent(context, ActiveRouteTrackingService::class.java))
        }

        /**
         * The server saw the truck at the unloading place: tracking of the route ends and a
         * notification offers finishing it.
         */
        fun markArrived(context: Context, routeId: String) {
            arrivedRouteIds += routeId
            stop(context, routeId)
            if (!canShowNotifications(context)) return
            createChannel(context)
            val notification = NotificationCompat.Builder(context, ARRIVAL_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Jesteś na miejscu rozładunku")
                .setContentText("Dotknij, aby zakończyć kurs.")
                .setContentIntent(routeIntent(context, routeId, MainActivity.ROUTE_TARGET_FINISH))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            try {
                NotificationManagerCompat.from(context).notify(ARRIVAL_NOTIFICATION_TAG, routeId.hashCode(), notification)
            } catch (_: SecurityException) {
                // Permission can be revoked between the check and the post.
            }
        }

        /**
         * The request code takes the target too, so the detail and finish intents of one route (and
         * the new-route notification's, keyed by the route id alone) do not overwrite each other.
         */
        private fun routeIntent(context: Context, routeId: String, target: String): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(MainActivity.EXTRA_ROUTE_ID, routeId)
                putExtra(MainActivity.EXTRA_ROUTE_TARGET, target)
            }
            return PendingIntent.getActivity(
                context,
                "$routeId:$target".hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        private fun createChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannel(
                NotificationChannel(TRACKING_CHANNEL_ID, "Aktywny kurs", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Stałe powiadomienie, gdy telefon wysyła położenie kursu w trakcie."
                },
            )
            manager.createNotificationChannel(
                NotificationChannel(ARRIVAL_CHANNEL_ID, "Dojazd na rozładunek", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Powiadomienie o dotarciu na miejsce rozładunku."
                },
            )
        }

        private fun canShowNotifications(context: Context): Boolean {
            val permissionAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            return permissionAllowed && NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }
}
