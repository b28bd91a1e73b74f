/*
 * Room entity for one captured location point in route_points, keyed by a client-generated id and
 * carrying its upload status, attempt count and last error, with new rows starting as pending.
 */
package pl.lorveno.kierowca.data.upload

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The combined routeId and status index covers filtering one route's points by status.
 */
@Entity(
    tableName = "route_points",
    indices = [Index("routeId"), Index("status"), Index("routeId", "status")],
)
data class RoutePointEntity(
    @PrimaryKey
    val clientPointId: String,
    val routeId: String,
    val driverId: String,
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
    val speed: Double?,
    val bearing: Double?,
    val timestamp: Long,
    val battery: Int?,
    val charging: Boolean,
    val status: String = RoutePointStatus.Pending,
    val attemptCount: Int = 0,
    val lastError: String? = null,
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
    val updatedAtEpochMillis: Long = System.currentTimeMillis()
)
