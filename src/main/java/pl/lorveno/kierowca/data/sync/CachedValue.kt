/*
 * Pairs a cached value with a staleness flag and an optional sync timestamp.
 */
package pl.lorveno.kierowca.data.sync

data class CachedValue<T>(
    val value: T,
    val stale: Boolean,
    val syncedAtEpochMillis: Long?
)
