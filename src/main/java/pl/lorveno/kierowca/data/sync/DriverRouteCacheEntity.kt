/*
 * Holds one route's cached JSON payload with optional checksum, version and sync time.
 */
package pl.lorveno.kierowca.data.sync

data class DriverRouteCacheEntity(
    val routeId: String,
    val payloadJson: String,
    val checksum: String?,
    val version: Long?,
    val syncedAtEpochMillis: Long
)
