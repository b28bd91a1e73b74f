/*
 * Writes one DriverSyncStateEntity into driver_sync_states as a whole-row replace. createQuery
 * names eight columns, and bind fills them in the same order, with only date and routeId ever
 * bound as NULL.
 */
package pl.lorveno.kierowca.data.sync

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class DriverSyncStateInsertAdapter : EntityInsertAdapter<DriverSyncStateEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `driver_sync_states` (`key`,`scope`,`date`,`routeId`,`checksum`,`version`,`computedAt`,`syncedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DriverSyncStateEntity) {
    statement.bindText(1, entity.key)
    statement.bindText(2, entity.scope)
    // A null date or routeId is stored as SQL NULL rather than '-'; syncState still finds such
    // rows because its query maps NULL to '-' on both sides.
    val _tmpDate: String? = entity.date
    if (_tmpDate == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpDate)
    }
    val _tmpRouteId: String? = entity.routeId
    if (_tmpRouteId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpRouteId)
    }
    statement.bindText(5, entity.checksum)
    statement.bindLong(6, entity.version)
    statement.bindText(7, entity.computedAt)
    statement.bindLong(8, entity.syncedAtEpochMillis)
  }
}
