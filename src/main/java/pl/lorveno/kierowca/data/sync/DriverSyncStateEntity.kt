/*
 * Holds one keyed sync record: scope, optional date and route, checksum, version, computation and
 * sync times.
 */
package pl.lorveno.kierowca.data.sync

data class DriverSyncStateEntity(
    val key: String,
    val scope: String,
    val date: String?,
    val routeId: String?,
    val checksum: String,
    val version: Long,
    val computedAt: String,
    val syncedAtEpochMillis: Long
)
