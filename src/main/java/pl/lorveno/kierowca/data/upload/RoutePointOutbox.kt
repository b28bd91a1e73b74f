/*
 * Stores each captured location as a pending route point in the Room database and schedules a
 * WorkManager job, which needs a network connection, to upload that route's points. enqueue writes
 * the row first and then calls enqueueWorker, so the point is already stored before the job is
 * scheduled. Scheduling uses one unique work name per route.
 */
package pl.lorveno.kierowca.data.upload

import android.content.Context
import android.location.Location

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.ranges.coerceAtLeast

class RoutePointOutbox(
    private val context: Context,
    private val dao: RoutePointDao = DriverDatabase.get(context).routePointDao(),
    private val workManager: WorkManager = WorkManager.getInstance(context)
) {
    suspend fun enqueue(
        routeId: String,
        driverId: String,
        location: Location,
        battery: Int?,
        charging: Boolean,
        uploadDelaySeconds: Long
    ) {
        // Missing accuracy is stored as 0.0 and missing speed or bearing as null. A non-positive
        // fix time falls back to the current clock, and integer division turns milliseconds into
        // whole seconds: 5500 becomes 5.
        dao.upsert(
            RoutePointEntity(
                clientPointId = UUID.randomUUID().toString(),
                routeId = routeId,
                driverId = driverId,
                lat = location.latitude,
                lon = location.longitude,
                accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else 0.0,
                speed = if (location.hasSpeed()) location.speed.toDouble() else null,
                bearing = if (location.hasBearing()) location.bearing.toDouble() else null,
                timestamp = (location.time.takeIf { it > 0 } ?: System.currentTimeMillis()) / 1000,
                battery = battery,
                charging = charging
            )
        )
        enqueueWorker(routeId, uploadDelaySeconds)
    }

    fun enqueueWorker(routeId: String, delaySeconds: Long = 20) {
        // A negative delay is clamped to zero, and failed runs retry with exponential backoff
        // starting at 30 seconds.
        val request = OneTimeWorkRequestBuilder<RoutePointWorker>()
            .setInputData(workDataOf("routeId" to routeId))
            .setInitialDelay(delaySeconds.coerceAtLeast(0), TimeUnit.SECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // With KEEP, an unfinished job for this route stays in place and this request, including
        // its delay, is dropped.
        workManager.enqueueUniqueWork(
            RoutePointWorker.uniqueWorkName(routeId),
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
