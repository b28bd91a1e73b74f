/*
 * Stores and reads the route actions kept in the route_actions table through Room, for the code
 * that sends those actions on and tracks their status. Writes either go through a single insert
 * adapter, which binds all fourteen columns in a fixed order, or run UPDATE and DELETE statements
 * that change status, error and timestamps in place. Each read prepares a statement on a
 * connection supplied by performSuspending or createFlow, binds arguments by 1-based position,
 * turns rows into RouteActionEntity column by column, and closes the statement in a finally block.
 * Status is stored as plain text, and the queries compare it with fixed strings such as
 * 'CONFIRMED' and 'WAITING_FOR_PHOTOS'. The two observe methods return Flows that run their query
 * again after the table changes.
 */
package pl.lorveno.kierowca.data.upload

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Implements RouteActionDao over one RoomDatabase. Its only state is the database and one insert
 * adapter, both set in init, so calls do not depend on one another's order except through the rows
 * they leave in the table.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class RouteActionDao_Impl(
  __db: RoomDatabase,
) : RouteActionDao {
  /**
   * Every method passes this database to performSuspending or createFlow, and those give the block
   * its connection. No method here opens a connection itself.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each upsert call. The column list in its SQL and the
   * positions in its bind method must change together, or values end up in the wrong columns.
   */
  private val __insertAdapterOfRouteActionEntity: EntityInsertAdapter<RouteActionEntity>
  init {
    this.__db = __db
    // The adapter's insert method prepares the query from createQuery, calls bind for the entity
    // and then runs the statement.
    this.__insertAdapterOfRouteActionEntity = object : EntityInsertAdapter<RouteActionEntity>() {
      // With OR REPLACE, SQLite deletes any existing row that would break a uniqueness constraint
      // and then inserts the new one. A second upsert with the same key leaves one row that holds
      // only the second entity's values, including its attemptCount and createdAtEpochMillis.
      override fun createQuery(): String =
          "INSERT OR REPLACE INTO `route_actions` (`clientActionId`,`routeId`,`action`,`weight`,`occurredAt`,`photoClientRequestIdsJson`,`workflowVersion`,`completedStepIdsJson`,`status`,`attemptCount`,`lastError`,`createdAtEpochMillis`,`updatedAtEpochMillis`,`notes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 14 follow the column order in createQuery. Non-null fields are bound
      // directly, and the four nullable ones (weight, workflowVersion, lastError, notes) get an
      // explicit bindNull so the column holds SQL NULL instead of a default value.
      override fun bind(statement: SQLiteStatement, entity: RouteActionEntity) {
        statement.bindText(1, entity.clientActionId)
        statement.bindText(2, entity.routeId)
        statement.bindText(3, entity.action)
        // Copying the property into a local lets the null check smart-cast it to Double for
        // bindDouble.
        val _tmpWeight: Double? = entity.weight
        if (_tmpWeight == null) {
          statement.bindNull(4)
        } else {
          statement.bindDouble(4, _tmpWeight)
        }
        statement.bindText(5, entity.occurredAt)
        statement.bindText(6, entity.photoClientRequestIdsJson)
        val _tmpWorkflowVersion: String? = entity.workflowVersion
        if (_tmpWorkflowVersion == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpWorkflowVersion)
        }
        statement.bindText(8, entity.completedStepIdsJson)
        statement.bindText(9, entity.status)
        // attemptCount is an Int but the statement binds only 64-bit integers, so it is widened
        // here. Reads narrow it back with getLong().toInt().
        statement.bindLong(10, entity.attemptCount.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLastError)
        }
        // Both timestamps are bound as integers. The queries below compare createdAtEpochMillis
        // and updatedAtEpochMillis numerically against the millisecond bounds they are given.
        statement.bindLong(12, entity.createdAtEpochMillis)
        statement.bindLong(13, entity.updatedAtEpochMillis)
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpNotes)
        }
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (isReadOnly false, inTransaction true).
   * Replacing a row and inserting a new one look the same to the caller.
   */
  public override suspend fun upsert(action: RouteActionEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfRouteActionEntity.insert(_connection, action)
  }

  /**
   * Returns the row with this clientActionId, or null when there is none. LIMIT 1 stops after the
   * first match, so at most one entity is built.
   */
  public override suspend fun find(clientActionId: String): RouteActionEntity? {
    val _sql: String = "SELECT * FROM route_actions WHERE clientActionId = ? LIMIT 1"
    // The arguments mark this as a read-only call outside a transaction, which is the same setup
    // every read in this class uses.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a read throws.
      try {
        var _argIndex: Int = 1
        // The query has one placeholder, so only position 1 is bound.
        _stmt.bindText(_argIndex, clientActionId)
        // Columns are looked up by name because SELECT * returns them in table order. A missing
        // column makes this throw before any row is read, which means a schema change that renames
        // a column fails here.
        val _columnIndexOfClientActionId: Int = getColumnIndexOrThrow(_stmt, "clientActionId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfPhotoClientRequestIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "photoClientRequestIdsJson")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfCompletedStepIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "completedStepIdsJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: RouteActionEntity?
        if (_stmt.step()) {
          val _tmpClientActionId: String
          _tmpClientActionId = _stmt.getText(_columnIndexOfClientActionId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpWeight: Double?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getDouble(_columnIndexOfWeight)
          }
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpPhotoClientRequestIdsJson: String
          _tmpPhotoClientRequestIdsJson = _stmt.getText(_columnIndexOfPhotoClientRequestIdsJson)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpCompletedStepIdsJson: String
          _tmpCompletedStepIdsJson = _stmt.getText(_columnIndexOfCompletedStepIdsJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          // toInt keeps the low 32 bits, so a stored count beyond Int range would wrap around
          // instead of failing.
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
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          // The arguments are positional, so their order must match RouteActionEntity's
          // constructor parameters exactly. Swapping two String fields would still compile.
          _result = RouteActionEntity(_tmpClientActionId,_tmpRouteId,_tmpAction,_tmpWeight,_tmpOccurredAt,_tmpPhotoClientRequestIdsJson,_tmpWorkflowVersion,_tmpCompletedStepIdsJson,_tmpStatus,_tmpAttemptCount,_tmpLastError,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpNotes)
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
   * Returns the newest 'start' row of the route created strictly before the bound. For example,
   * with start rows at 1000 and 3000 and beforeEpochMillis 3000, the 1000 row is returned because
   * 3000 is not less than 3000. If no start row qualifies, the result is null, and if two rows
   * share the newest timestamp, the query does not fix which one comes back.
   */
  public override suspend fun latestStartBefore(routeId: String, beforeEpochMillis: Long): RouteActionEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM route_actions
        |        WHERE routeId = ?
        |        AND action = 'start'
        |        AND createdAtEpochMillis < ?
        |        ORDER BY createdAtEpochMillis DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Values are bound in placeholder order: the route id at 1 and the millisecond bound at 2.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, routeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, beforeEpochMillis)
        val _columnIndexOfClientActionId: Int = getColumnIndexOrThrow(_stmt, "clientActionId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfPhotoClientRequestIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "photoClientRequestIdsJson")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfCompletedStepIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "completedStepIdsJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: RouteActionEntity?
        if (_stmt.step()) {
          val _tmpClientActionId: String
          _tmpClientActionId = _stmt.getText(_columnIndexOfClientActionId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpWeight: Double?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getDouble(_columnIndexOfWeight)
          }
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpPhotoClientRequestIdsJson: String
          _tmpPhotoClientRequestIdsJson = _stmt.getText(_columnIndexOfPhotoClientRequestIdsJson)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpCompletedStepIdsJson: String
          _tmpCompletedStepIdsJson = _stmt.getText(_columnIndexOfCompletedStepIdsJson)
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
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _result = RouteActionEntity(_tmpClientActionId,_tmpRouteId,_tmpAction,_tmpWeight,_tmpOccurredAt,_tmpPhotoClientRequestIdsJson,_tmpWorkflowVersion,_tmpCompletedStepIdsJson,_tmpStatus,_tmpAttemptCount,_tmpLastError,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpNotes)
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
   * Lists the route's 'finish' rows created strictly after the bound that are not CONFIRMED,
   * oldest first. For example, with finishes at 1000 PENDING, 2000 CONFIRMED and 3000
   * FAILED_RETRYABLE and afterEpochMillis 1000, only the 3000 row is returned.
   */
  public override suspend fun unconfirmedFinishesAfter(
    routeId: String,
    afterEpochMillis: Long,
  ): List<RouteActionEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM route_actions
        |        WHERE routeId = ?
        |        AND action = 'finish'
        |        AND createdAtEpochMillis > ?
        |        AND status != 'CONFIRMED'
        |        ORDER BY createdAtEpochMillis ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, routeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterEpochMillis)
        val _columnIndexOfClientActionId: Int = getColumnIndexOrThrow(_stmt, "clientActionId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfPhotoClientRequestIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "photoClientRequestIdsJson")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfCompletedStepIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "completedStepIdsJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        // Starts empty and stays empty when nothing matches, so callers get an empty list instead
        // of null.
        val _result: MutableList<RouteActionEntity> = mutableListOf()
        // Each step advances to the next row in the order the SQL gives, and each row becomes one
        // entity added in that order.
        while (_stmt.step()) {
          val _item: RouteActionEntity
          val _tmpClientActionId: String
          _tmpClientActionId = _stmt.getText(_columnIndexOfClientActionId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpWeight: Double?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getDouble(_columnIndexOfWeight)
          }
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpPhotoClientRequestIdsJson: String
          _tmpPhotoClientRequestIdsJson = _stmt.getText(_columnIndexOfPhotoClientRequestIdsJson)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpCompletedStepIdsJson: String
          _tmpCompletedStepIdsJson = _stmt.getText(_columnIndexOfCompletedStepIdsJson)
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
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item = RouteActionEntity(_tmpClientActionId,_tmpRouteId,_tmpAction,_tmpWeight,_tmpOccurredAt,_tmpPhotoClientRequestIdsJson,_tmpWorkflowVersion,_tmpCompletedStepIdsJson,_tmpStatus,_tmpAttemptCount,_tmpLastError,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether the route has a CONFIRMED 'finish' row created strictly after the bound. It is
   * the confirmed counterpart of unconfirmedFinishesAfter, with the same route and time filter.
   */
  public override suspend fun hasConfirmedFinishAfter(routeId: String, afterEpochMillis: Long): Boolean {
    // SELECT EXISTS(...) with no FROM clause always yields exactly one row holding 1 or 0, so no
    // entity mapping is needed.
    val _sql: String = """
        |
        |        SELECT EXISTS(
        |            SELECT 1 FROM route_actions
        |            WHERE routeId = ?
        |            AND action = 'finish'
        |            AND status = 'CONFIRMED'
        |            AND createdAtEpochMillis > ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, routeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterEpochMillis)
        val _result: Boolean
        // The else branch returns false only if no row comes back, a case this SQL does not
        // produce.
        if (_stmt.step()) {
          val _tmp: Int
          // The EXISTS result has no column name to look up, so it is read by index 0. Any
          // non-zero value counts as true.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row whose status is not exactly 'CONFIRMED', from any route. Unlike the observe
   * queries, this also includes status strings outside the six listed there. There is no ORDER BY,
   * so callers should not rely on the row order.
   */
  public override suspend fun allUnsent(): List<RouteActionEntity> {
    val _sql: String = "SELECT * FROM route_actions WHERE status != 'CONFIRMED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientActionId: Int = getColumnIndexOrThrow(_stmt, "clientActionId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfPhotoClientRequestIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "photoClientRequestIdsJson")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfCompletedStepIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "completedStepIdsJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<RouteActionEntity> = mutableListOf()
        // Same mapping loop as unconfirmedFinishesAfter. An empty table gives an empty list.
        while (_stmt.step()) {
          val _item: RouteActionEntity
          val _tmpClientActionId: String
          _tmpClientActionId = _stmt.getText(_columnIndexOfClientActionId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpWeight: Double?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getDouble(_columnIndexOfWeight)
          }
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpPhotoClientRequestIdsJson: String
          _tmpPhotoClientRequestIdsJson = _stmt.getText(_columnIndexOfPhotoClientRequestIdsJson)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpCompletedStepIdsJson: String
          _tmpCompletedStepIdsJson = _stmt.getText(_columnIndexOfCompletedStepIdsJson)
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
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item = RouteActionEntity(_tmpClientActionId,_tmpRouteId,_tmpAction,_tmpWeight,_tmpOccurredAt,_tmpPhotoClientRequestIdsJson,_tmpWorkflowVersion,_tmpCompletedStepIdsJson,_tmpStatus,_tmpAttemptCount,_tmpLastError,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the rows whose status is exactly 'WAITING_FOR_PHOTOS', across all routes, in no set
   * order.
   */
  public override suspend fun waitingForPhotosActions(): List<RouteActionEntity> {
    val _sql: String = "SELECT * FROM route_actions WHERE status = 'WAITING_FOR_PHOTOS'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientActionId: Int = getColumnIndexOrThrow(_stmt, "clientActionId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfPhotoClientRequestIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "photoClientRequestIdsJson")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfCompletedStepIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "completedStepIdsJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<RouteActionEntity> = mutableListOf()
        // Same per-row mapping as the other list queries.
        while (_stmt.step()) {
          val _item: RouteActionEntity
          val _tmpClientActionId: String
          _tmpClientActionId = _stmt.getText(_columnIndexOfClientActionId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpWeight: Double?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getDouble(_columnIndexOfWeight)
          }
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpPhotoClientRequestIdsJson: String
          _tmpPhotoClientRequestIdsJson = _stmt.getText(_columnIndexOfPhotoClientRequestIdsJson)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpCompletedStepIdsJson: String
          _tmpCompletedStepIdsJson = _stmt.getText(_columnIndexOfCompletedStepIdsJson)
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
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item = RouteActionEntity(_tmpClientActionId,_tmpRouteId,_tmpAction,_tmpWeight,_tmpOccurredAt,_tmpPhotoClientRequestIdsJson,_tmpWorkflowVersion,_tmpCompletedStepIdsJson,_tmpStatus,_tmpAttemptCount,_tmpLastError,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the route's rows whose status is one of the six listed strings, newest
   * createdAtEpochMillis first. Confirmed rows, and a status spelled any other way, are left out.
   */
  public override fun observeUnresolvedForRoute(routeId: String): Flow<List<RouteActionEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM route_actions
        |        WHERE routeId = ?
        |        AND status IN ('PENDING', 'WAITING_FOR_PHOTOS', 'SYNCING', 'FAILED_RETRYABLE', 'FAILED_CONFLICT', 'FAILED_PERMANENT')
        |        ORDER BY createdAtEpochMillis DESC
        |        
        """.trimMargin()
    // createFlow watches the route_actions table, runs this block again after each write to it,
    // and emits the new list. The false argument means the query does not run inside a
    // transaction.
    return createFlow(__db, false, arrayOf("route_actions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // routeId is the only argument. It is bound again on each run because the statement is
        // prepared fresh every time.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, routeId)
        val _columnIndexOfClientActionId: Int = getColumnIndexOrThrow(_stmt, "clientActionId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfPhotoClientRequestIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "photoClientRequestIdsJson")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfCompletedStepIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "completedStepIdsJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<RouteActionEntity> = mutableListOf()
        // Rows arrive newest first, as ordered by the SQL, and each one becomes one list element.
        while (_stmt.step()) {
          val _item: RouteActionEntity
          val _tmpClientActionId: String
          _tmpClientActionId = _stmt.getText(_columnIndexOfClientActionId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpWeight: Double?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getDouble(_columnIndexOfWeight)
          }
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpPhotoClientRequestIdsJson: String
          _tmpPhotoClientRequestIdsJson = _stmt.getText(_columnIndexOfPhotoClientRequestIdsJson)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpCompletedStepIdsJson: String
          _tmpCompletedStepIdsJson = _stmt.getText(_columnIndexOfCompletedStepIdsJson)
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
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item = RouteActionEntity(_tmpClientActionId,_tmpRouteId,_tmpAction,_tmpWeight,_tmpOccurredAt,_tmpPhotoClientRequestIdsJson,_tmpWorkflowVersion,_tmpCompletedStepIdsJson,_tmpStatus,_tmpAttemptCount,_tmpLastError,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits a list with every row in one of the six unresolved statuses from all routes, plus each
   * route's two newest CONFIRMED rows. For example, if route R has confirmed rows at 100, 200 and
   * 300 and a PENDING row at 50, R contributes 300, 200 and 50 in that order. Older confirmed rows
   * and any unlisted status are left out.
   */
  public override fun observeVisibleActions(): Flow<List<RouteActionEntity>> {
    // The subquery is correlated. route_actions.routeId refers to the outer row, so the two-row
    // limit applies per route and not to the whole table. If confirmed rows tie on
    // createdAtEpochMillis, the query does not fix which two are kept.
    val _sql: String = """
        |
        |        SELECT * FROM route_actions
        |        WHERE status IN ('PENDING', 'WAITING_FOR_PHOTOS', 'SYNCING', 'FAILED_RETRYABLE', 'FAILED_CONFLICT', 'FAILED_PERMANENT')
        |        OR clientActionId IN (
        |            SELECT confirmed.clientActionId
        |            FROM route_actions AS confirmed
        |            WHERE confirmed.status = 'CONFIRMED'
        |            AND confirmed.routeId = route_actions.routeId
        |            ORDER BY confirmed.createdAtEpochMillis DESC
        |            LIMIT 2
        |        )
        |        ORDER BY createdAtEpochMillis DESC
        |        
        """.trimMargin()
    // Like observeUnresolvedForRoute, this re-runs after any change to route_actions, even a
    // change in a route whose rows do not end up in the list.
    return createFlow(__db, false, arrayOf("route_actions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientActionId: Int = getColumnIndexOrThrow(_stmt, "clientActionId")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "routeId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfPhotoClientRequestIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "photoClientRequestIdsJson")
        val _columnIndexOfWorkflowVersion: Int = getColumnIndexOrThrow(_stmt, "workflowVersion")
        val _columnIndexOfCompletedStepIdsJson: Int = getColumnIndexOrThrow(_stmt,
            "completedStepIdsJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<RouteActionEntity> = mutableListOf()
        // The final ORDER BY sorts the unresolved rows and the confirmed rows from all routes
        // together by createdAtEpochMillis, newest first.
        while (_stmt.step()) {
          val _item: RouteActionEntity
          val _tmpClientActionId: String
          _tmpClientActionId = _stmt.getText(_columnIndexOfClientActionId)
          val _tmpRouteId: String
          _tmpRouteId = _stmt.getText(_columnIndexOfRouteId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpWeight: Double?
          if (_stmt.isNull(_columnIndexOfWeight)) {
            _tmpWeight = null
          } else {
            _tmpWeight = _stmt.getDouble(_columnIndexOfWeight)
          }
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpPhotoClientRequestIdsJson: String
          _tmpPhotoClientRequestIdsJson = _stmt.getText(_columnIndexOfPhotoClientRequestIdsJson)
          val _tmpWorkflowVersion: String?
          if (_stmt.isNull(_columnIndexOfWorkflowVersion)) {
            _tmpWorkflowVersion = null
          } else {
            _tmpWorkflowVersion = _stmt.getText(_columnIndexOfWorkflowVersion)
          }
          val _tmpCompletedStepIdsJson: String
          _tmpCompletedStepIdsJson = _stmt.getText(_columnIndexOfCompletedStepIdsJson)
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
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item = RouteActionEntity(_tmpClientActionId,_tmpRouteId,_tmpAction,_tmpWeight,_tmpOccurredAt,_tmpPhotoClientRequestIdsJson,_tmpWorkflowVersion,_tmpCompletedStepIdsJson,_tmpStatus,_tmpAttemptCount,_tmpLastError,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks the route's 'finish' rows created strictly before the bound as CONFIRMED, clears their
   * lastError and stamps updatedAt. For example, with finish rows at 1000 FAILED_RETRYABLE and
   * 2000 PENDING and beforeEpochMillis 2000, only the 1000 row changes. Rows that are already
   * CONFIRMED keep their old updatedAtEpochMillis.
   */
  public override suspend fun confirmSupersededFinishes(
    routeId: String,
    beforeEpochMillis: Long,
    updatedAt: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE route_actions
        |        SET status = 'CONFIRMED',
        |            lastError = NULL,
        |            updatedAtEpochMillis = ?
        |        WHERE routeId = ?
        |        AND action = 'finish'
        |        AND createdAtEpochMillis < ?
        |        AND status != 'CONFIRMED'
        |        
        """.trimMargin()
    // Writes run on a writable connection inside a transaction, and the observe Flows see the
    // change once it ends.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // updatedAt takes position 1 because the SET clause's placeholder comes before the two in
        // WHERE. Reordering the SQL means reordering these binds.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, routeId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, beforeEpochMillis)
        // A single step runs the UPDATE. The number of changed rows is not returned, so a call
        // that matches nothing succeeds silently.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this clientActionId. If there is no such row, nothing changes and no
   * error is raised.
   */
  public override suspend fun delete(clientActionId: String): Unit {
    val _sql: String = "DELETE FROM route_actions WHERE clientActionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientActionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the whole table for every route and status. Any open observe Flow then emits an empty
   * list.
   */
  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM route_actions"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes CONFIRMED rows whose updatedAtEpochMillis is strictly before the bound and leaves
   * every other status alone. Because it keys on updatedAt and not createdAt, a row confirmed at
   * 5000 survives a prune with bound 4000 and is removed by one with bound 6000, however old its
   * createdAt is.
   */
  public override suspend fun pruneConfirmed(beforeEpochMillis: Long): Unit {
    val _sql: String = "DELETE FROM route_actions WHERE status = 'CONFIRMED' AND updatedAtEpochMillis < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, beforeEpochMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites status and lastError, adds attemptIncrement to the stored attempt count and sets
   * updatedAt for one clientActionId. Passing 0 keeps the count, and a negative value lowers it.
   * If no row matches, nothing changes and no error is raised.
   */
  public override suspend fun updateStatus(
    clientActionId: String,
    status: String,
    lastError: String?,
    attemptIncrement: Int,
    updatedAt: Long,
  ): Unit {
    // The increment is done in SQL, so the method needs no earlier read, and two calls that each
    // add 1 together add 2.
    val _sql: String = """
        |
        |        UPDATE route_actions
        |        SET status = ?,
        |            lastError = ?,
        |            attemptCount = attemptCount + ?,
        |            updatedAtEpochMillis = ?
        |        WHERE clientActionId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The binds follow placeholder order: status, lastError, increment, updatedAt, then the
        // clientActionId from WHERE last.
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        // A null lastError is bound as NULL, which clears any earlier error text instead of
        // keeping it.
        if (lastError == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, lastError)
        }
        _argIndex = 3
        // Widened to Long for the bind, so attemptIncrement is added as an integer.
        _stmt.bindLong(_argIndex, attemptIncrement.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 5
        _stmt.bindText(_argIndex, clientActionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list. This matches the bind and read code above, which
   * handles each field with the built-in text, double and long calls.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
