/*
 * Writes one DriverBootstrapCacheEntity into driver_bootstrap_cache as a whole-row replace.
 * createQuery supplies the INSERT OR REPLACE statement, and bind fills its five placeholders in
 * column order, binding SQL NULL when checksum or version is absent.
 */
package pl.lorveno.kierowca.data.sync

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class DriverBootstrapCacheInsertAdapter : EntityInsertAdapter<DriverBootstrapCacheEntity>()
    {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `driver_bootstrap_cache` (`date`,`payloadJson`,`checksum`,`version`,`syncedAtEpochMillis`) VALUES (?,?,?,?,?)"

  /**
   * Placeholder indices are 1-based and must follow the column list in createQuery; reordering one
   * side alone would store values in the wrong columns.
   */
  protected override fun bind(statement: SQLiteStatement, entity: DriverBootstrapCacheEntity) {
    statement.bindText(1, entity.date)
    statement.bindText(2, entity.payloadJson)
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
