/*
 * Keeps GPS route points in the SQLite table route_points of a RoomDatabase and reads back the
 * ones still waiting to be sent. upsert writes a whole point through a single insert adapter,
 * updateStatus moves a batch of points to a new status and adds to their attempt counter, and
 * delete and deleteAll remove rows. The readers treat the statuses PENDING, SYNCING and
 * FAILED_RETRYABLE as still pending, except allUnsent, which takes every status other than
 * CONFIRMED. Every method prepares its own statement on the connection it is handed and closes it
 * in a finally block, so no statement is shared between calls.
 */
package pl.lorveno.kierowca.data.upload

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every query runs on a connection that performSuspending or createFlow takes from the database
 * given here. Writes are marked not read-only and run inside a transaction, while one-shot reads
 * are marked read-only.
 */
public class RoutePointDao_Impl(
  __db: RoomDatabase,
) : RoutePointDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert. The 16 columns listed in its SQL must stay in
   * the same order as the bind indexes 1 to 16 in bind, or values would land in the wrong columns.
   */
  private val __insertAdapterOfRoutePointEntity: EntityInsertAdapter<RoutePointEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRoutePointEntity = object : EntityInsertAdapter<RoutePointEntity>() {
      // OR REPLACE means a row that clashes on a key is overwritten instead of raising an error,
      // so writing the same point again replaces its status, attemptCount, lastError and
      // timestamps with the values in the entity.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `route_points` (`clientPointId`,`routeId`,`driverId`,`lat`,`lon`,`accuracy`,`speed`,`bearing`,`timestamp`,`battery`,`charging`,`status`,`attemptCount`,`lastError`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // SQLite bind indexes start at 1. Each nullable field (speed, bearing, battery, lastError)
      // is bound as SQL NULL when absent, so the readers below can tell a missing value from 0.
      protected override fun bind(statement: SQLiteStatement, entity: RoutePointEntity) {
        statement.bindText(1, entity.clientPointId)
        statement.bindText(2, entity.routeId)
        statement.bindText(3, entity.driverId)
        statement.bindDouble(4, entity.lat)
        statement.bindDouble(5, entity.lon)
        statement.bindDouble(6, entity.accuracy)
        val _tmpSpeed: Double? = entity.speed
        if (_tmpSpeed == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpSpeed)
        }
        val _tmpBearing: Double? = entity.bearing
        if (_tmpBearing == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpBearing)
        }
        statement.bindLong(9, entity.timestamp)
        val _tmpBattery: Int? = entity.battery
        if (_tmpBattery == null) {
          statement.bindNull(10)
        } else {
          // The Int battery value is widened to Long because the statement only binds integers as
          // Long.
          statement.bindLong(10, _tmpBattery.toLong())
        }
        // The Boolean is stored as 1 or 0. The readers treat any nonzero value as true, so a
        // stored 2 would also read back as charging.
        val _tmp: Int = if (entity.charging) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindText(12, entity.status)
        statement.bindLong(13, entity.attemptCount.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpLastError)
        }
        statement.bindLong(15, entity.createdAtEpochMillis)
        statement.bindLong(16, entity.updatedAtEpochMillis)
      }
    }
  }

  /**
   * Runs as a write inside a transaction. The adapter binds the point into the prepared INSERT OR
   * REPLACE and executes it.
   */
  public override suspend fun upsert(point: RoutePointEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfRoutePointEntity.insert(_connection, point)
  }

  /**
   * Returns the oldest pending points of one route first, capped at limit rows. For example, with
   * five pending rows at timestamps 10, 20, 30, 40 and 50 and a limit of 2, the result holds the
   * rows at 10 and 20. A limit of 0 gives an empty list, and in SQLite a negative LIMIT removes
   * the cap.
   */
  public override suspend fun pendingForRoute(routeId: String, limit: Int): List<RoutePointEntity> {
    // trimMargin keeps only the text after each leading bar, so the SQL starts and ends with blank
    // or space-only lines, which SQLite ignores.
    val _sql: String = """
        |
        |        SELECT * FROM route_points
        |        WHERE routeId = ?
        |        AND status IN ('PENDING', 'SYNCING', 'FAILED_RETRYABLE')
        |        ORDER BY timestamp ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, routeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once, before the row loop. getColumnIndexOrThrow
        // fails if SELECT * does not return one of the 16 expected columns.
        val _columnIndexOfClientPointId: Int = getColumnIndexOrThrow(_stmt, "clientPointId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfDriverId: Int = getColumnIndexOrThrow(_stmt, "driverId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfBattery: Int = getColumnIndexOrThrow(_stmt, "battery")
        val _columnIndexOfCharging: Int = getColumnIndexOrThrow(_stmt, "charging")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: MutableList<RoutePointEntity> = mutableListOf()
        // step returns false once the rows run out, so a route with no pending points yields an
        // empty list.
        while (_stmt.step()) {
          val _item: RoutePointEntity
          val _tmpClientPointId: String
          _tmpClientPointId = _stmt.getText(_columnIndexOfClientPointId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpDriverId: String
          _tmpDriverId = _stmt.getText(_columnIndexOfDriverId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccuracy: Double
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy)
          val _tmpSpeed: Double?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed)
          }
          val _tmpBearing: Double?
          if (_stmt.isNull(_columnIndexOfBearing)) {
            _tmpBearing = null
          } else {
            _tmpBearing = _stmt.getDouble(_columnIndexOfBearing)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpBattery: Int?
          if (_stmt.isNull(_columnIndexOfBattery)) {
            _tmpBattery = null
          } else {
            // The stored integer is read as Long and cut to Int. A value outside the Int range
            // would wrap instead of failing.
            _tmpBattery = _stmt.getLong(_columnIndexOfBattery).toInt()
          }
          val _tmpCharging: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCharging).toInt()
          _tmpCharging = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // The constructor arguments are passed by position in the same order as the columns, so
          // reordering the entity's parameters would need this call to change too.
          _item =
              RoutePointEntity(_tmpClientPointId,_tmpRouteId,_tmpDriverId,_tmpLat,_tmpLon,_tmpAccuracy,_tmpSpeed,_tmpBearing,_tmpTimestamp,_tmpBattery,_tmpCharging,_tmpStatus,_tmpAttemptCount,_tmpLastError,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        // The list is the last expression of the try, so it becomes the block's result. The
        // finally still closes the statement if reading a row throws.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts one route's rows in the three pending statuses without loading them.
   */
  public override suspend fun pendingCount(routeId: String): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM route_points
        |        WHERE routeId = ?
        |        AND status IN ('PENDING', 'SYNCING', 'FAILED_RETRYABLE')
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, routeId)
        val _result: Int
        // COUNT(*) always yields exactly one row. The 0 branch is only a fallback and cannot be
        // told apart from a real count of zero.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes every row whose status is not CONFIRMED, across all routes and in no guaranteed order.
   * Unlike the pending readers, this also includes any status outside the three pending values.
   */
  public override suspend fun allUnsent(): List<RoutePointEntity> {
    val _sql: String = "SELECT * FROM route_points WHERE status != 'CONFIRMED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientPointId: Int = getColumnIndexOrThrow(_stmt, "clientPointId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfDriverId: Int = getColumnIndexOrThrow(_stmt, "driverId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfBattery: Int = getColumnIndexOrThrow(_stmt, "battery")
        val _columnIndexOfCharging: Int = getColumnIndexOrThrow(_stmt, "charging")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: MutableList<RoutePointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RoutePointEntity
          val _tmpClientPointId: String
          _tmpClientPointId = _stmt.getText(_columnIndexOfClientPointId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpDriverId: String
          _tmpDriverId = _stmt.getText(_columnIndexOfDriverId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccuracy: Double
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy)
          val _tmpSpeed: Double?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed)
          }
          val _tmpBearing: Double?
          if (_stmt.isNull(_columnIndexOfBearing)) {
            _tmpBearing = null
          } else {
            _tmpBearing = _stmt.getDouble(_columnIndexOfBearing)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpBattery: Int?
          if (_stmt.isNull(_columnIndexOfBattery)) {
            _tmpBattery = null
          } else {
            _tmpBattery = _stmt.getLong(_columnIndexOfBattery).toInt()
          }
          val _tmpCharging: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCharging).toInt()
          _tmpCharging = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              RoutePointEntity(_tmpClientPointId,_tmpRouteId,_tmpDriverId,_tmpLat,_tmpLon,_tmpAccuracy,_tmpSpeed,_tmpBearing,_tmpTimestamp,_tmpBattery,_tmpCharging,_tmpStatus,_tmpAttemptCount,_tmpLastError,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * createFlow runs the query again each time the route_points table is reported changed, so the
   * emitted count follows upserts, status updates and deletes on any route.
   */
  public override fun observeUnsentCount(): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM route_points WHERE status IN ('PENDING', 'SYNCING', 'FAILED_RETRYABLE')"
    return createFlow(__db, false, arrayOf("route_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the earliest creation time among pending rows across all routes. MIN over no matching
   * rows still returns one row holding NULL, which becomes null here. For example, pending rows
   * created at 1000 and 4000 emit 1000, and once both are confirmed or deleted the flow emits
   * null.
   */
  public override fun observeOldestUnsentAt(): Flow<Long?> {
    val _sql: String =
        "SELECT MIN(createdAtEpochMillis) FROM route_points WHERE status IN ('PENDING', 'SYNCING', 'FAILED_RETRYABLE')"
    return createFlow(__db, false, arrayOf("route_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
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
   * Sets status, lastError and updatedAtEpochMillis on every listed point and adds
   * attemptIncrement to its attemptCount. An increment of 0 leaves the counter as it is, and a
   * null lastError clears the stored error. Listing an id twice still updates its row only once,
   * because IN only tests membership.
   */
  public override suspend fun updateStatus(
    clientPointIds: List<String>,
    status: String,
    lastError: String?,
    attemptIncrement: Int,
    updatedAt: Long,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE route_points\n")
    _stringBuilder.append("        SET status = ?,\n")
    _stringBuilder.append("            lastError = ?,\n")
    _stringBuilder.append("            attemptCount = attemptCount + ?,\n")
    _stringBuilder.append("            updatedAtEpochMillis = ?\n")
    _stringBuilder.append("        WHERE clientPointId IN (")
    // The number of placeholders and the number of ids bound below both come from
    // clientPointIds.size, so the two always match.
    val _inputSize: Int = clientPointIds.size
    // Appends one comma-separated placeholder per id. With three ids the clause becomes IN
    // (?,?,?), bound at indexes 5, 6 and 7.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    // The update runs as one write inside a transaction, so every listed row changes together.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        if (lastError == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, lastError)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, attemptIncrement.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        // Ids are bound after the four fixed parameters, starting at index 5 and going up by one
        // for each id.
        for (_item: String in clientPointIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step executes the UPDATE. The number of rows changed is not reported back, and
        // ids with no matching row are silently skipped.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds IN (?,...) with one placeholder per id and binds the ids from index 1. Ids that match
   * no row are ignored.
   */
  public override suspend fun delete(clientPointIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM route_points WHERE clientPointId IN (")
    val _inputSize: Int = clientPointIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in clientPointIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row whatever its status, including rows that have not been sent, inside one
   * transaction.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM route_points"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every column maps straight to a String, Double, Long, Int or Boolean binding, so no type
   * converters are listed.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
