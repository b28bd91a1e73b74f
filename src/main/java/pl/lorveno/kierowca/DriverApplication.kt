/*
 * Runs app-wide start-up: installs crash reporting, logs the launch, then repairs the offline
 * outbox queues in the background so onCreate is not blocked.
 */
package pl.lorveno.kierowca

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.upload.OfflineOutboxManager
import pl.lorveno.kierowca.diagnostics.AppDiagnostics

class DriverApplication : Application() {

    /**
     * SupervisorJob keeps a failed child from cancelling the scope, and nothing here cancels it.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        AppDiagnostics.installFirebaseCrashlytics()
        AppDiagnostics.log("app_started")
        applicationScope.launch {
            val outboxManager = OfflineOutboxManager(this@DriverApplication)
            runCatching { outboxManager.repairOperationalQueues() }
                .onFailure { AppDiagnostics.reportNonFatal(it, "repair_operational_queues") }
            // Separate runCatching blocks mean a failed operational repair still lets the GPS
            // queue be repaired.
            runCatching { outboxManager.repairGpsQueue() }
                .onFailure { AppDiagnostics.reportNonFatal(it, "repair_gps_queue") }
        }
    }
}
