/*
 * Implements DriverCacheDao over three SQLite tables: driver_bootstrap_cache looked up by date,
 * driver_route_cache looked up by routeId, and driver_sync_states looked up by scope, date and
 * routeId. Writes go through the three insert adapters built in init, each running an INSERT OR
 * REPLACE inside a write transaction. Reads prepare a statement, bind arguments, resolve column
 * indices by name, step through the rows into entities and close the statement in finally. The DAO
 * holds no state beyond the database and the adapters, so its methods can be called in any order.
 * Each clear method empties its own table and leaves the other two untouched.
 */
package pl.lorveno.kierowca.data.sync

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ANNOTATION", "DEPRECATION", "DEPRECATION_ERROR", "ABSTRACT_SUPER_CALL",
  "ANNOTATION_ARGUMENT_MUST_BE_CONST", "DuplicatedCode", "FunctionName", "LocalVariableName",
  "LongMethod", "LongParameterList", "LongScopeFunctions", "NAME_SHADOWING", "PrivatePropertyName",
  "RedundantVisibilityModifier", "RemoveEmptyClassBody", "RemoveRedundantQualifierName",
  "RemoveUnnecessaryParentheses", "SimplifyBooleanWithConstants", "SpellCheckingInspection",
  "UnusedImport", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "UNUSED_VARIABLE", "unused")
/**
 * Takes the RoomDatabase that owns the tables; the constructor parameter shares its name with the
 * private property, and init copies it across.
 */
public class DriverCacheDao_Impl(
  __db: RoomDatabase,
) : DriverCacheDao {
  private val __db: RoomDatabase

  /**
   * One adapter per table, created once in init and reused for every upsert; each supplies its
   * table's INSERT OR REPLACE statement and the binding of entity fields.
   */
  private val __insertAdapterOfDriverBootstrapCacheEntity: EntityInsertAdapter<DriverBootstrapCacheEntity>

  private val __insertAdapterOfDriverRouteCacheEntity: EntityInsertAdapter<DriverRouteCacheEntity>

  private val __insertAdapterOfDriverSyncStateEntity: EntityInsertAdapter<DriverSyncStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDriverBootstrapCacheEntity = DriverBootstrapCacheInsertAdapter()
    this.__insertAdapterOfDriverRouteCacheEntity = DriverRouteCacheInsertAdapter()
    this.__insertAdapterOfDriverSyncStateEntity = DriverSyncStateInsertAdapter()
  }

  /**
   * performSuspending(db, false, true) runs the block on a writable connection inside a
   * transaction, so the insert either commits fully or not at all; a row clashing on the table's
   * key is replaced rather than duplicated.
   */
  public override suspend fun upsertBootstrap(cache: DriverBootstrapCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDriverBootstrapCacheEntity.insert(_connection, cache)
  }

  /**
   * Same write path as upsertBootstrap; a route row that clashes on the table's key replaces the
   * old one, so the latest payload wins.
   */
  public override suspend fun upsertRoute(cache: DriverRouteCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDriverRouteCacheEntity.insert(_connection, cache)
  }

  /**
   * The key column is written exactly as state.key holds it; nothing here derives it from scope,
   * date or routeId.
   */
  public override suspend fun upsertSyncState(state: DriverSyncStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDriverSyncStateEntity.insert(_connection, state)
  }

  /**
   * Returns the cached bootstrap row for an exact date string, or null when there is none; the
   * date is compared as text, so differently formatted strings for the same day do not match.
   */
  public override suspend fun bootstrap(date: String): DriverBootstrapCacheEntity? {
    val _sql: String = "SELECT * FROM driver_bootstrap_cache WHERE date = ? LIMIT 1"
    // Read-only, non-transactional mode lets the query run on a reader connection; the lambda's
    // last expression becomes the method's return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single ? receives the date at index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        // Indices are resolved by column name rather than position, so SELECT * keeps working if
        // the column order changes; a column missing from the result makes the lookup throw.
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtEpochMillis")
        val _result: DriverBootstrapCacheEntity?
        if (_stmt.step()) {
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          // checksum and version are nullable, so isNull is checked first; a NULL read through
          // getLong would come back as 0, and null and zero could no longer be told apart.
          val _tmpChecksum: String?
          if (_stmt.isNull(_columnIndexOfChecksum)) {
            _tmpChecksum = null
          } else {
            _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          }
          val _tmpVersion: Long?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          }
          val _tmpSyncedAtEpochMillis: Long
          _tmpSyncedAtEpochMillis = _stmt.getLong(_columnIndexOfSyncedAtEpochMillis)
          // Values are passed by name, so the order of the entity's constructor parameters does
          // not matter here.
          _result = DriverBootstrapCacheEntity(
            date = _tmpDate,
            payloadJson = _tmpPayloadJson,
            checksum = _tmpChecksum,
            version = _tmpVersion,
            syncedAtEpochMillis = _tmpSyncedAtEpochMillis,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every bootstrap row with the newest sync first; an empty table gives an empty list,
   * never null.
   */
  public override suspend fun allBootstrapCaches(): List<DriverBootstrapCacheEntity> {
    val _sql: String = "SELECT * FROM driver_bootstrap_cache ORDER BY syncedAtEpochMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtEpochMillis")
        // Rows are appended in the order they arrive, which is the ORDER BY order.
        val _result: MutableList<DriverBootstrapCacheEntity> = mutableListOf()
        // Each step() moves to the next row, and the loop ends when it returns false after the
        // last one.
        while (_stmt.step()) {
          val _item: DriverBootstrapCacheEntity
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpChecksum: String?
          if (_stmt.isNull(_columnIndexOfChecksum)) {
            _tmpChecksum = null
          } else {
            _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          }
          val _tmpVersion: Long?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          }
          val _tmpSyncedAtEpochMillis: Long
          _tmpSyncedAtEpochMillis = _stmt.getLong(_columnIndexOfSyncedAtEpochMillis)
          _item = DriverBootstrapCacheEntity(
            date = _tmpDate,
            payloadJson = _tmpPayloadJson,
            checksum = _tmpChecksum,
            version = _tmpVersion,
            syncedAtEpochMillis = _tmpSyncedAtEpochMillis,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same pattern as bootstrap, but for driver_route_cache matched on routeId; returns null when no
   * row has that id.
   */
  public override suspend fun route(routeId: String): DriverRouteCacheEntity? {
    val _sql: String = "SELECT * FROM driver_route_cache WHERE routeId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, routeId)
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtEpochMillis")
        val _result: DriverRouteCacheEntity?
        if (_stmt.step()) {
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpChecksum: String?
          if (_stmt.isNull(_columnIndexOfChecksum)) {
            _tmpChecksum = null
          } else {
            _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          }
          val _tmpVersion: Long?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          }
          val _tmpSyncedAtEpochMillis: Long
          _tmpSyncedAtEpochMillis = _stmt.getLong(_columnIndexOfSyncedAtEpochMillis)
          _result = DriverRouteCacheEntity(
            routeId = _tmpRouteId,
            payloadJson = _tmpPayloadJson,
            checksum = _tmpChecksum,
            version = _tmpVersion,
            syncedAtEpochMillis = _tmpSyncedAtEpochMillis,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists all cached routes with the most recently synced first; rows that share a
   * syncedAtEpochMillis value come back in no fixed order.
   */
  public override suspend fun allRouteCaches(): List<DriverRouteCacheEntity> {
    val _sql: String = "SELECT * FROM driver_route_cache ORDER BY syncedAtEpochMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtEpochMillis")
        val _result: MutableList<DriverRouteCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DriverRouteCacheEntity
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpChecksum: String?
          if (_stmt.isNull(_columnIndexOfChecksum)) {
            _tmpChecksum = null
          } else {
            _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          }
          val _tmpVersion: Long?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          }
          val _tmpSyncedAtEpochMillis: Long
          _tmpSyncedAtEpochMillis = _stmt.getLong(_columnIndexOfSyncedAtEpochMillis)
          _item = DriverRouteCacheEntity(
            routeId = _tmpRouteId,
            payloadJson = _tmpPayloadJson,
            checksum = _tmpChecksum,
            version = _tmpVersion,
            syncedAtEpochMillis = _tmpSyncedAtEpochMillis,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the sync state for a scope together with an optional date and routeId; a null argument
   * matches rows whose column is NULL.
   */
  public override suspend fun syncState(
    scope: String,
    date: String?,
    routeId: String?,
  ): DriverSyncStateEntity? {
    // A plain = never matches NULL in SQL, so both sides go through ifnull(..., '-'): with date =
    // null and a stored NULL date, '-' = '-' is true. A stored literal '-' also matches a null
    // argument, which is the same placeholder syncStateKey uses for absent parts.
    val _sql: String =
        "SELECT * FROM driver_sync_states WHERE scope = ? AND ifnull(date, '-') = ifnull(?, '-') AND ifnull(routeId, '-') = ifnull(?, '-') LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        // A null argument is bound as SQL NULL, which ifnull in the query then turns into '-'.
        if (date == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, date)
        }
        _argIndex = 3
        if (routeId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, routeId)
        }
        // Sync-state rows carry eight columns, including key and computedAt, which the cache
        // tables lack.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfComputedAt: Int = getColumnIndexOrThrow(_stmt, "computedAt")
        val _columnIndexOfSyncedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtEpochMillis")
        val _result: DriverSyncStateEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpRouteId: String?
          if (_stmt.isNull(_columnIndexOfRouteId)) {
            _tmpRouteId = null
          } else {
            _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          }
          // checksum, version and computedAt are read without isNull checks, matching the non-null
          // fields of DriverSyncStateEntity; only date and routeId may be NULL.
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpComputedAt: String
          _tmpComputedAt = _stmt.getText(_columnIndexOfComputedAt)
          val _tmpSyncedAtEpochMillis: Long
          _tmpSyncedAtEpochMillis = _stmt.getLong(_columnIndexOfSyncedAtEpochMillis)
          _result = DriverSyncStateEntity(
            key = _tmpKey,
            scope = _tmpScope,
            date = _tmpDate,
            routeId = _tmpRouteId,
            checksum = _tmpChecksum,
            version = _tmpVersion,
            computedAt = _tmpComputedAt,
            syncedAtEpochMillis = _tmpSyncedAtEpochMillis,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every sync state with the newest first, using the same row mapping as syncState but
   * with no filter.
   */
  public override suspend fun allSyncStates(): List<DriverSyncStateEntity> {
    val _sql: String = "SELECT * FROM driver_sync_states ORDER BY syncedAtEpochMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfComputedAt: Int = getColumnIndexOrThrow(_stmt, "computedAt")
        val _columnIndexOfSyncedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtEpochMillis")
        val _result: MutableList<DriverSyncStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DriverSyncStateEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpRouteId: String?
          if (_stmt.isNull(_columnIndexOfRouteId)) {
            _tmpRouteId = null
          } else {
            _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          }
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpComputedAt: String
          _tmpComputedAt = _stmt.getText(_columnIndexOfComputedAt)
          val _tmpSyncedAtEpochMillis: Long
          _tmpSyncedAtEpochMillis = _stmt.getLong(_columnIndexOfSyncedAtEpochMillis)
          _item = DriverSyncStateEntity(
            key = _tmpKey,
            scope = _tmpScope,
            date = _tmpDate,
            routeId = _tmpRouteId,
            checksum = _tmpChecksum,
            version = _tmpVersion,
            computedAt = _tmpComputedAt,
            syncedAtEpochMillis = _tmpSyncedAtEpochMillis,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row of driver_bootstrap_cache inside a write transaction; the other two tables
   * are left untouched.
   */
  public override suspend fun clearBootstrap(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM driver_bootstrap_cache"
    // step() runs the DELETE, which returns no rows, and use closes the statement afterwards
    // whether or not step throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties driver_route_cache only; bootstrap and sync-state rows stay, so a full reset needs all
   * three clear methods.
   */
  public override suspend fun clearRoutes(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM driver_route_cache"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removing all sync states leaves the bootstrap and route caches intact.
   */
  public override suspend fun clearSyncStates(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM driver_sync_states"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No entity field here needs a type converter, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
