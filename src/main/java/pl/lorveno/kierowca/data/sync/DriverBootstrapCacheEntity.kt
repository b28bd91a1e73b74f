/*
 * Room table row holding one bootstrap JSON payload per date string, with optional checksum and
 * version.
 */
package pl.lorveno.kierowca.data.sync

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "driver_bootstrap_cache")
data class DriverBootstrapCacheEntity(
    @PrimaryKey val date: String,
    val payloadJson: String,
    val checksum: String?,
    val version: Long?,
    val syncedAtEpochMillis: Long
)
