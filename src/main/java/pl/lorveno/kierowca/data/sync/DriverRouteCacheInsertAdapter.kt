/*
 * Writes one DriverRouteCacheEntity into driver_route_cache as a whole-row replace. createQuery
 * supplies the INSERT OR REPLACE statement, and bind fills its five placeholders in the listed
 * column order.
 */
package pl.lorveno.kierowca.data.sync

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class DriverRouteCacheInsertAdapter : EntityInsertAdapter<DriverRouteCacheEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `driver_route_cache` (`routeId`,`payloadJson`,`checksum`,`version`,`syncedAtEpochMillis`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DriverRouteCacheEntity) {
    statement.bindText(1, entity.routeId)
    statement.bindText(2, entity.payloadJson)
    // checksum and version may be absent; they are stored as SQL NULL, which route() reads back as
    // null via isNull.
    val _tmpChecksum: String? = entity.checksum
    if (_tmpChecksum == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpChecksum)
    }
    val _tmpVersion: Long? = entity.version
    if (_tmpVersion == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmpVersion)
    }
    statement.bindLong(5, entity.syncedAtEpochMillis)
  }
}
