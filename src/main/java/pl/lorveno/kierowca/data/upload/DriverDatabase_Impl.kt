/*
 * Defines the on-device SQLite schema for seven tables: four upload queues for photos, dispatch
 * sheets, route actions and route points, and three cache and sync-state tables. It also hands out
 * one DAO object per table group. The open delegate creates the tables on a fresh file. On later
 * opens it checks every table, column and index against the expected shape, and it gives Room the
 * identity hash that ties the file to this schema. The invalidation tracker and clearAllTables
 * both name the same seven tables, so any new table must be added to the delegate, the tracker and
 * the clear list together. Each DAO is built lazily with this database, so all DAOs share its
 * connections and its change tracking.
 */
package pl.lorveno.kierowca.data.upload

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import pl.lorveno.kierowca.data.sync.DriverCacheDao
import pl.lorveno.kierowca.data.sync.DriverCacheDao_Impl
import kotlin.reflect.KClass

/**
 * Concrete DriverDatabase that Room instantiates. Every abstract DAO accessor and schema hook of
 * the base class is answered here, and the suppressed warnings cover the casts and deprecated Room
 * APIs used below.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class DriverDatabase_Impl : DriverDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to photoUploadDao() still
   * build exactly one PhotoUploadDao_Impl. Passing this lets the DAO run its queries through this
   * database's connection pool.
   */
  private val _photoUploadDao: Lazy<PhotoUploadDao> = lazy {
    PhotoUploadDao_Impl(this)
  }

  /**
   * Built on first call to dispatchSheetUploadDao() and reused after that. Like the other DAOs, it
   * is bound to this database instance and cannot outlive it.
   */
  private val _dispatchSheetUploadDao: Lazy<DispatchSheetUploadDao> = lazy {
    DispatchSheetUploadDao_Impl(this)
  }

  /**
   * One RouteActionDao_Impl per database. Holding it in a Lazy means opening the database never
   * pays for DAOs that are never asked for.
   */
  private val _routeActionDao: Lazy<RouteActionDao> = lazy {
    RouteActionDao_Impl(this)
  }

  /**
   * The route point DAO is created the same way, once and on demand, against this database.
   */
  private val _routePointDao: Lazy<RoutePointDao> = lazy {
    RoutePointDao_Impl(this)
  }

  /**
   * The DAO for the cache and sync-state side lives in the sync package, but it is still
   * constructed with this database, so it shares connections and invalidation with the upload
   * DAOs.
   */
  private val _driverCacheDao: Lazy<DriverCacheDao> = lazy {
    DriverCacheDao_Impl(this)
  }

  /**
   * Version 8 is the schema version Room compares with the file's stored user version to decide
   * whether migrations must run. The first hash is written into room_master_table on creation and
   * checked on every open. If a file at the same version carries a different hash, its schema does
   * not match this code. The second hash is the legacy form Room also accepts.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "491bffb6bb1f8950c53b6db53e123644", "d0370e2d3e96c02e139ada0d9ee55d50") {
      // Runs only when the database file is new. Every statement uses IF NOT EXISTS, so a partial
      // earlier run does not make the rest fail. Tables come before their indexes, and the
      // master-table write comes last.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Upload queue row for a route photo, keyed by clientRequestId, so one id can exist only
        // once. Location, workflow and time fields may be null. Size, hash, status, progress,
        // attempt count and both epoch-millisecond timestamps must always be set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photo_uploads` (`clientRequestId` TEXT NOT NULL, `routeId` TEXT NOT NULL, `localPath` TEXT NOT NULL, `source` TEXT NOT NULL, `stage` TEXT NOT NULL, `workflowVersion` TEXT, `workflowStepId` TEXT, `workflowDocumentId` TEXT, `takenAt` TEXT, `latitude` REAL, `longitude` REAL, `locationAccuracyMeters` REAL, `mimeType` TEXT NOT NULL, `size` INTEGER NOT NULL, `contentSha256` TEXT NOT NULL, `status` TEXT NOT NULL, `progress` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `lastError` TEXT, `serverPhotoId` TEXT, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`clientRequestId`))")
        // Supports lookups of photos by route without scanning the whole queue.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_uploads_routeId` ON `photo_uploads` (`routeId`)")
        // Supports picking rows by status, such as the next pending uploads, without a full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_uploads_status` ON `photo_uploads` (`status`)")
        // Dispatch sheet upload queue, keyed by clientRequestId like photos. It groups by workDate
        // instead of routeId and has a nullable replacePhotoId where photos carry workflow fields.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dispatch_sheet_uploads` (`clientRequestId` TEXT NOT NULL, `workDate` TEXT NOT NULL, `replacePhotoId` TEXT, `localPath` TEXT NOT NULL, `source` TEXT NOT NULL, `takenAt` TEXT, `latitude` REAL, `longitude` REAL, `locationAccuracyMeters` REAL, `mimeType` TEXT NOT NULL, `size` INTEGER NOT NULL, `contentSha256` TEXT NOT NULL, `status` TEXT NOT NULL, `progress` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `lastError` TEXT, `serverPhotoId` TEXT, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`clientRequestId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dispatch_sheet_uploads_workDate` ON `dispatch_sheet_uploads` (`workDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dispatch_sheet_uploads_status` ON `dispatch_sheet_uploads` (`status`)")
        // Queued route actions. The photo request ids and completed step ids are stored as JSON
        // text in NOT NULL columns, so an empty list must still be written as a JSON value rather
        // than null. Weight and notes may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `route_actions` (`clientActionId` TEXT NOT NULL, `routeId` TEXT NOT NULL, `action` TEXT NOT NULL, `weight` REAL, `occurredAt` TEXT NOT NULL, `photoClientRequestIdsJson` TEXT NOT NULL, `workflowVersion` TEXT, `completedStepIdsJson` TEXT NOT NULL, `status` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `lastError` TEXT, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `notes` TEXT, PRIMARY KEY(`clientActionId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_actions_routeId` ON `route_actions` (`routeId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_actions_status` ON `route_actions` (`status`)")
        // Recorded GPS points, keyed by clientPointId. Latitude, longitude, accuracy and timestamp
        // are required. Speed, bearing and battery are optional, and charging is stored as a
        // required INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `route_points` (`clientPointId` TEXT NOT NULL, `routeId` TEXT NOT NULL, `driverId` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `accuracy` REAL NOT NULL, `speed` REAL, `bearing` REAL, `timestamp` INTEGER NOT NULL, `battery` INTEGER, `charging` INTEGER NOT NULL, `status` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `lastError` TEXT, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`clientPointId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_points_routeId` ON `route_points` (`routeId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_points_status` ON `route_points` (`status`)")
        // Serves queries that filter by route and status together. SQLite can also use its leading
        // routeId column alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_points_routeId_status` ON `route_points` (`routeId`, `status`)")
        // One cached payload per date string. A second row with the same date is rejected by the
        // primary key unless the insert replaces it. Checksum and version may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `driver_bootstrap_cache` (`date` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `checksum` TEXT, `version` INTEGER, `syncedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`date`))")
        // One cached payload per routeId, with the same optional checksum and version as the date
        // cache.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `driver_route_cache` (`routeId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `checksum` TEXT, `version` INTEGER, `syncedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`routeId`))")
        // Sync bookkeeping row keyed by key. Unlike the two caches, checksum and version are
        // required here, and date and routeId are both nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `driver_sync_states` (`key` TEXT NOT NULL, `scope` TEXT NOT NULL, `date` TEXT, `routeId` TEXT, `checksum` TEXT NOT NULL, `version` INTEGER NOT NULL, `computedAt` TEXT NOT NULL, `syncedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // The unique index forbids two rows with equal scope, date and routeId. SQLite treats
        // NULLs as distinct in unique indexes, so the rows (scope "a", date "d", routeId null) and
        // (scope "a", date "d", routeId null) do not conflict and both can be stored.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_driver_sync_states_scope_date_routeId` ON `driver_sync_states` (`scope`, `date`, `routeId`)")
        // Room's bookkeeping table. It is not part of the entity schema and is not listed in
        // dropAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row holding this schema's identity hash, which later
        // opens compare with the hash passed to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '491bffb6bb1f8950c53b6db53e123644')")
      }

      // Drops the seven entity tables, and SQLite removes their indexes with them.
      // room_master_table survives, and the INSERT OR REPLACE in createAllTables later overwrites
      // its hash row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `photo_uploads`")
        connection.execSQL("DROP TABLE IF EXISTS `dispatch_sheet_uploads`")
        connection.execSQL("DROP TABLE IF EXISTS `route_actions`")
        connection.execSQL("DROP TABLE IF EXISTS `route_points`")
        connection.execSQL("DROP TABLE IF EXISTS `driver_bootstrap_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `driver_route_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `driver_sync_states`")
      }

      // Sets up invalidation tracking on every open, so observable queries learn about writes made
      // through any DAO.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before migration steps. It removes the triggers Room keeps for FTS tables so
      // migrations can alter tables freely. None of the tables here is FTS.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      // Builds the expected TableInfo for each table, reads the live one from the file and
      // compares them, in the same order the tables are created. The first mismatch returns a
      // failed result naming the entity class with both descriptions. Only if all seven match does
      // it report success.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsPhotoUploads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, not-null flag, primary key position, default value and
        // origin. Position 1 marks clientRequestId as the first and only key column, 0 marks a
        // column outside the key, and null means no DEFAULT clause is expected.
        _columnsPhotoUploads.put("clientRequestId", TableInfo.Column("clientRequestId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("routeId", TableInfo.Column("routeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("stage", TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The false not-null flag must match the missing NOT NULL on workflowVersion in the CREATE
        // TABLE text. If only one side is changed, validation fails on the next open.
        _columnsPhotoUploads.put("workflowVersion", TableInfo.Column("workflowVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("workflowStepId", TableInfo.Column("workflowStepId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("workflowDocumentId", TableInfo.Column("workflowDocumentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("takenAt", TableInfo.Column("takenAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("locationAccuracyMeters", TableInfo.Column("locationAccuracyMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("contentSha256", TableInfo.Column("contentSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("progress", TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("serverPhotoId", TableInfo.Column("serverPhotoId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set means the live table must also have no foreign keys for the comparison to
        // pass.
        val _foreignKeysPhotoUploads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPhotoUploads: MutableSet<TableInfo.Index> = mutableSetOf()
        // Arguments are index name, unique flag, columns and sort orders. This must mirror the
        // non-unique ascending index created for routeId.
        _indicesPhotoUploads.add(TableInfo.Index("index_photo_uploads_routeId", false, listOf("routeId"), listOf("ASC")))
        _indicesPhotoUploads.add(TableInfo.Index("index_photo_uploads_status", false, listOf("status"), listOf("ASC")))
        val _infoPhotoUploads: TableInfo = TableInfo("photo_uploads", _columnsPhotoUploads, _foreignKeysPhotoUploads, _indicesPhotoUploads)
        // Reads the actual columns, foreign keys and indexes of photo_uploads from the open
        // connection.
        val _existingPhotoUploads: TableInfo = read(connection, "photo_uploads")
        // Equality covers table name, columns, foreign keys and indexes. A differing type,
        // nullability, key position or index name is therefore enough to fail.
        if (!_infoPhotoUploads.equals(_existingPhotoUploads)) {
          // A false result carries a message with the expected and found descriptions, and Room
          // reports it as an error instead of opening a database whose shape differs from the
          // entity.
          return RoomOpenDelegate.ValidationResult(false, """
              |photo_uploads(pl.lorveno.kierowca.data.upload.PhotoUploadEntity).
              | Expected:
              |""".trimMargin() + _infoPhotoUploads + """
              |
              | Found:
              |""".trimMargin() + _existingPhotoUploads)
        }
        // Same check for dispatch sheet uploads. The keys and nullability below must match the
        // CREATE TABLE statement for that table.
        val _columnsDispatchSheetUploads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDispatchSheetUploads.put("clientRequestId", TableInfo.Column("clientRequestId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("workDate", TableInfo.Column("workDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("replacePhotoId", TableInfo.Column("replacePhotoId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("takenAt", TableInfo.Column("takenAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("locationAccuracyMeters", TableInfo.Column("locationAccuracyMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("contentSha256", TableInfo.Column("contentSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("progress", TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("serverPhotoId", TableInfo.Column("serverPhotoId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDispatchSheetUploads.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDispatchSheetUploads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDispatchSheetUploads: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected indexes are on workDate and status, both non-unique and ascending, matching
        // the two CREATE INDEX statements.
        _indicesDispatchSheetUploads.add(TableInfo.Index("index_dispatch_sheet_uploads_workDate", false, listOf("workDate"), listOf("ASC")))
        _indicesDispatchSheetUploads.add(TableInfo.Index("index_dispatch_sheet_uploads_status", false, listOf("status"), listOf("ASC")))
        val _infoDispatchSheetUploads: TableInfo = TableInfo("dispatch_sheet_uploads", _columnsDispatchSheetUploads, _foreignKeysDispatchSheetUploads, _indicesDispatchSheetUploads)
        val _existingDispatchSheetUploads: TableInfo = read(connection, "dispatch_sheet_uploads")
        // Reached only after photo_uploads has passed, so a failure here points at
        // dispatch_sheet_uploads alone.
        if (!_infoDispatchSheetUploads.equals(_existingDispatchSheetUploads)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dispatch_sheet_uploads(pl.lorveno.kierowca.data.upload.DispatchSheetUploadEntity).
              | Expected:
              |""".trimMargin() + _infoDispatchSheetUploads + """
              |
              | Found:
              |""".trimMargin() + _existingDispatchSheetUploads)
        }
        // Expected shape of route_actions. Entries are keyed by name, so the order of the put
        // calls does not matter for the comparison.
        val _columnsRouteActions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRouteActions.put("clientActionId", TableInfo.Column("clientActionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("routeId", TableInfo.Column("routeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("action", TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("weight", TableInfo.Column("weight", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("occurredAt", TableInfo.Column("occurredAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The JSON text column is expected NOT NULL, as in its CREATE TABLE definition.
        _columnsRouteActions.put("photoClientRequestIdsJson", TableInfo.Column("photoClientRequestIdsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("workflowVersion", TableInfo.Column("workflowVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("completedStepIdsJson", TableInfo.Column("completedStepIdsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteActions.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRouteActions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRouteActions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRouteActions.add(TableInfo.Index("index_route_actions_routeId", false, listOf("routeId"), listOf("ASC")))
        _indicesRouteActions.add(TableInfo.Index("index_route_actions_status", false, listOf("status"), listOf("ASC")))
        val _infoRouteActions: TableInfo = TableInfo("route_actions", _columnsRouteActions, _foreignKeysRouteActions, _indicesRouteActions)
        val _existingRouteActions: TableInfo = read(connection, "route_actions")
        // Mismatch anywhere in route_actions columns or its two indexes stops validation here.
        if (!_infoRouteActions.equals(_existingRouteActions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |route_actions(pl.lorveno.kierowca.data.upload.RouteActionEntity).
              | Expected:
              |""".trimMargin() + _infoRouteActions + """
              |
              | Found:
              |""".trimMargin() + _existingRouteActions)
        }
        // Expected shape of route_points, keyed by clientPointId at primary key position 1.
        val _columnsRoutePoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRoutePoints.put("clientPointId", TableInfo.Column("clientPointId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("routeId", TableInfo.Column("routeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("driverId", TableInfo.Column("driverId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("accuracy", TableInfo.Column("accuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("speed", TableInfo.Column("speed", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("bearing", TableInfo.Column("bearing", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Battery is the one nullable INTEGER column in route_points, and charging is not null.
        _columnsRoutePoints.put("battery", TableInfo.Column("battery", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("charging", TableInfo.Column("charging", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutePoints.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRoutePoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRoutePoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRoutePoints.add(TableInfo.Index("index_route_points_routeId", false, listOf("routeId"), listOf("ASC")))
        _indicesRoutePoints.add(TableInfo.Index("index_route_points_status", false, listOf("status"), listOf("ASC")))
        // Composite index expected with columns routeId then status, each ascending. The two lists
        // are matched by position, so their order must follow the CREATE INDEX column order.
        _indicesRoutePoints.add(TableInfo.Index("index_route_points_routeId_status", false, listOf("routeId", "status"), listOf("ASC", "ASC")))
        val _infoRoutePoints: TableInfo = TableInfo("route_points", _columnsRoutePoints, _foreignKeysRoutePoints, _indicesRoutePoints)
        val _existingRoutePoints: TableInfo = read(connection, "route_points")
        // Fails if any of the three route_points indexes is missing or differs.
        if (!_infoRoutePoints.equals(_existingRoutePoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |route_points(pl.lorveno.kierowca.data.upload.RoutePointEntity).
              | Expected:
              |""".trimMargin() + _infoRoutePoints + """
              |
              | Found:
              |""".trimMargin() + _existingRoutePoints)
        }
        // The cache table has no indexes beyond its primary key, so the expected index set stays
        // empty, and an extra index in the file would fail validation.
        val _columnsDriverBootstrapCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDriverBootstrapCache.put("date", TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverBootstrapCache.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverBootstrapCache.put("checksum", TableInfo.Column("checksum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverBootstrapCache.put("version", TableInfo.Column("version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverBootstrapCache.put("syncedAtEpochMillis", TableInfo.Column("syncedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDriverBootstrapCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDriverBootstrapCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDriverBootstrapCache: TableInfo = TableInfo("driver_bootstrap_cache", _columnsDriverBootstrapCache, _foreignKeysDriverBootstrapCache, _indicesDriverBootstrapCache)
        // The live schema of driver_bootstrap_cache is compared with the date-keyed shape above.
        val _existingDriverBootstrapCache: TableInfo = read(connection, "driver_bootstrap_cache")
        if (!_infoDriverBootstrapCache.equals(_existingDriverBootstrapCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |driver_bootstrap_cache(pl.lorveno.kierowca.data.sync.DriverBootstrapCacheEntity).
              | Expected:
              |""".trimMargin() + _infoDriverBootstrapCache + """
              |
              | Found:
              |""".trimMargin() + _existingDriverBootstrapCache)
        }
        // Same five-column shape as the bootstrap cache, but keyed by routeId.
        val _columnsDriverRouteCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDriverRouteCache.put("routeId", TableInfo.Column("routeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverRouteCache.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverRouteCache.put("checksum", TableInfo.Column("checksum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverRouteCache.put("version", TableInfo.Column("version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverRouteCache.put("syncedAtEpochMillis", TableInfo.Column("syncedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDriverRouteCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDriverRouteCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDriverRouteCache: TableInfo = TableInfo("driver_route_cache", _columnsDriverRouteCache, _foreignKeysDriverRouteCache, _indicesDriverRouteCache)
        val _existingDriverRouteCache: TableInfo = read(connection, "driver_route_cache")
        // Mismatch reports the route cache entity with both descriptions.
        if (!_infoDriverRouteCache.equals(_existingDriverRouteCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |driver_route_cache(pl.lorveno.kierowca.data.sync.DriverRouteCacheEntity).
              | Expected:
              |""".trimMargin() + _infoDriverRouteCache + """
              |
              | Found:
              |""".trimMargin() + _existingDriverRouteCache)
        }
        // In this table checksum and version are expected not null, unlike in the two cache
        // tables.
        val _columnsDriverSyncStates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDriverSyncStates.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverSyncStates.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverSyncStates.put("date", TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverSyncStates.put("routeId", TableInfo.Column("routeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverSyncStates.put("checksum", TableInfo.Column("checksum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverSyncStates.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverSyncStates.put("computedAt", TableInfo.Column("computedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDriverSyncStates.put("syncedAtEpochMillis", TableInfo.Column("syncedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDriverSyncStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDriverSyncStates: MutableSet<TableInfo.Index> = mutableSetOf()
        // The true flag makes this the only unique index checked. It must match CREATE UNIQUE
        // INDEX with the columns in scope, date, routeId order.
        _indicesDriverSyncStates.add(TableInfo.Index("index_driver_sync_states_scope_date_routeId", true, listOf("scope", "date", "routeId"), listOf("ASC", "ASC", "ASC")))
        val _infoDriverSyncStates: TableInfo = TableInfo("driver_sync_states", _columnsDriverSyncStates, _foreignKeysDriverSyncStates, _indicesDriverSyncStates)
        val _existingDriverSyncStates: TableInfo = read(connection, "driver_sync_states")
        if (!_infoDriverSyncStates.equals(_existingDriverSyncStates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |driver_sync_states(pl.lorveno.kierowca.data.sync.DriverSyncStateEntity).
              | Expected:
              |""".trimMargin() + _infoDriverSyncStates + """
              |
              | Found:
              |""".trimMargin() + _existingDriverSyncStates)
        }
        // Reached only when all seven tables match, so Room can go on using the file.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // No extra work after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      // No follow-up work after migrations finish, since validation runs separately.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table and view maps are empty because the schema has no FTS tables or views. The
   * seven names are the tables whose writes notify observers, so they must match the created
   * tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "photo_uploads", "dispatch_sheet_uploads", "route_actions", "route_points", "driver_bootstrap_cache", "driver_route_cache", "driver_sync_states")
  }

  /**
   * Deletes all rows from the seven tables but keeps the schema. The false argument reports that
   * there are no foreign keys to handle while clearing.
   */
  public override fun clearAllTables() {
    super.performClear(false, "photo_uploads", "dispatch_sheet_uploads", "route_actions", "route_points", "driver_bootstrap_cache", "driver_route_cache", "driver_sync_states")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation needs. Room checks
   * these against the converters it is given before handing out DAOs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PhotoUploadDao::class, PhotoUploadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DispatchSheetUploadDao::class, DispatchSheetUploadDao_Impl.requiredConverters)
    _typeConvertersMap.put(RouteActionDao::class, RouteActionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RoutePointDao::class, RoutePointDao_Impl.requiredConverters)
    _typeConvertersMap.put(DriverCacheDao::class, DriverCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration spec classes are needed, so the returned set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so moving between schema versions relies only on migrations supplied
   * when the database is built.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // New empty list on each call; nothing is cached across calls.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built instance on every call for the life of this database.
   */
  public override fun photoUploadDao(): PhotoUploadDao = _photoUploadDao.value

  public override fun dispatchSheetUploadDao(): DispatchSheetUploadDao = _dispatchSheetUploadDao.value

  public override fun routeActionDao(): RouteActionDao = _routeActionDao.value

  public override fun routePointDao(): RoutePointDao = _routePointDao.value

  /**
   * The first call builds the cache DAO and later calls reuse it, as with the other accessors.
   */
  public override fun driverCacheDao(): DriverCacheDao = _driverCacheDao.value
}
