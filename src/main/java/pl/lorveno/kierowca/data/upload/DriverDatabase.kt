/*
 * Declares the Room database that backs the driver's local store: outbox tables for photos,
 * dispatch sheets, route actions and route points, plus cache and sync-state tables. Callers reach
 * it through the shared instance returned by get, then ask it for one of the DAOs. The chain of
 * migrations moves an older database file up to version 8 one step at a time. Each step creates or
 * changes tables and indexes so that, once all steps have run, they match the entity classes
 * listed in the annotation.
 */
package pl.lorveno.kierowca.data.upload

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import pl.lorveno.kierowca.data.sync.DriverBootstrapCacheEntity
import pl.lorveno.kierowca.data.sync.DriverCacheDao
import pl.lorveno.kierowca.data.sync.DriverRouteCacheEntity
import pl.lorveno.kierowca.data.sync.DriverSyncStateEntity

/**
 * The version here must equal the end version of the last migration in the chain. If a device
 * holds an older file and no migration path reaches this version, Room fails when it opens the
 * database instead of upgrading it.
 */
@Database(
    entities = [
        PhotoUploadEntity::class,
        DriverBootstrapCacheEntity::class,
        DriverRouteCacheEntity::class,
        DriverSyncStateEntity::class,
        DispatchSheetUploadEntity::class,
        RouteActionEntity::class,
        RoutePointEntity::class
    ],
    version = 8,
    exportSchema = true
)
/**
 * Room generates the concrete subclass, including the bodies of the abstract DAO accessors below.
 */
abstract class DriverDatabase : RoomDatabase() {
    abstract fun photoUploadDao(): PhotoUploadDao
    abstract fun driverCacheDao(): DriverCacheDao
    abstract fun dispatchSheetUploadDao(): DispatchSheetUploadDao
    abstract fun routeActionDao(): RouteActionDao
    abstract fun routePointDao(): RoutePointDao

    companion object {
        /**
         * Marked volatile so a thread reading it outside the lock in get sees the fully built
         * instance published by another thread.
         */
        @Volatile
        private var instance: DriverDatabase? = null

        /**
         * Uses double-checked locking on the companion object. The unlocked check is the fast
         * path. The second check inside the lock stops two threads that both saw null from each
         * building a database. The application context is passed so the singleton does not keep an
         * Activity alive. For example, a file at version 5 runs the 5 to 6, 6 to 7 and 7 to 8
         * migrations in that order.
         */
        fun get(context: Context): DriverDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    DriverDatabase::class.java,
                    "driver-local-outbox.db"
                )
                    .addMigrations(
                        migration1To2,
                        migration2To3,
                        migration3To4,
                        migration4To5,
                        migration5To6,
                        migration6To7,
                        migration7To8
                    )
                    .build()
                    .also { instance = it }
            }

        /**
         * Adds the three sync cache tables. Their column names, types and nullability must match
         * the cache entities, because Room checks the migrated schema against them and rejects a
         * mismatch.
         */
        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS driver_bootstrap_cache (
                        date TEXT NOT NULL PRIMARY KEY,
                        payloadJson TEXT NOT NULL,
                        checksum TEXT,
                        version INTEGER,
                        syncedAtEpochMillis INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS driver_route_cache (
                        routeId TEXT NOT NULL PRIMARY KEY,
                        payloadJson TEXT NOT NULL,
                        checksum TEXT,
                        version INTEGER,
                        syncedAtEpochMillis INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS driver_sync_states (
                        key TEXT NOT NULL PRIMARY KEY,
                        scope TEXT NOT NULL,
                        date TEXT,
                        routeId TEXT,
                        checksum TEXT NOT NULL,
                        version INTEGER NOT NULL,
                        computedAt TEXT NOT NULL,
                        syncedAtEpochMillis INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // SQLite treats NULLs as distinct in a unique index. Two rows with the same scope
                // and a null date or routeId therefore do not conflict.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_driver_sync_states_scope_date_routeId ON driver_sync_states(scope, date, routeId)")
            }
        }

        /**
         * Creates the dispatch sheet outbox, keyed by the client request id.
         */
        private val migration2To3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS dispatch_sheet_uploads (
                        clientRequestId TEXT NOT NULL PRIMARY KEY,
                        workDate TEXT NOT NULL,
                        replacePhotoId TEXT,
                        localPath TEXT NOT NULL,
                        source TEXT NOT NULL,
                        takenAt TEXT,
                        latitude REAL,
                        longitude REAL,
                        locationAccuracyMeters REAL,
                        mimeType TEXT NOT NULL,
                        size INTEGER NOT NULL,
                        contentSha256 TEXT NOT NULL,
                        status TEXT NOT NULL,
                        progress INTEGER NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        lastError TEXT,
                        serverPhotoId TEXT,
                        createdAtEpochMillis INTEGER NOT NULL,
                        updatedAtEpochMillis INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // The index names follow Room's index_table_column pattern, so they match what
                // Room expects from the entity's declared indices.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_dispatch_sheet_uploads_workDate ON dispatch_sheet_uploads(workDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_dispatch_sheet_uploads_status ON dispatch_sheet_uploads(status)")
            }
        }

        private val migration3To4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only accepts a NOT NULL column added by ALTER TABLE if it has a non-null
                // default. Every existing photo row receives 'other'.
                db.execSQL("ALTER TABLE photo_uploads ADD COLUMN stage TEXT NOT NULL DEFAULT 'other'")
            }
        }

        private val migration4To5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // At this version, weight is still NOT NULL. Migration 5 to 6 relaxes that.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS route_actions (
                        clientActionId TEXT NOT NULL PRIMARY KEY,
                        routeId TEXT NOT NULL,
                        action TEXT NOT NULL,
                        weight REAL NOT NULL,
                        occurredAt TEXT NOT NULL,
                        photoClientRequestIdsJson TEXT NOT NULL,
                        status TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        lastError TEXT,
                        createdAtEpochMillis INTEGER NOT NULL,
                        updatedAtEpochMillis INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_route_actions_routeId ON route_actions(routeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_route_actions_status ON route_actions(status)")
                // Creates the route point outbox. Battery, speed and bearing are nullable, while
                // charging is stored as a non-null integer.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS route_points (
                        clientPointId TEXT NOT NULL PRIMARY KEY,
                        routeId TEXT NOT NULL,
                        driverId TEXT NOT NULL,
                        lat REAL NOT NULL,
                        lon REAL NOT NULL,
                        accuracy REAL NOT NULL,
                        speed REAL,
                        bearing REAL,
                        timestamp INTEGER NOT NULL,
                        battery INTEGER,
                        charging INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        lastError TEXT,
                        createdAtEpochMillis INTEGER NOT NULL,
                        updatedAtEpochMillis INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_route_points_routeId ON route_points(routeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_route_points_status ON route_points(status)")
                // This composite index sits alongside the two single-column indexes.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_route_points_routeId_status ON route_points(routeId, status)")
            }
        }

        /**
         * SQLite's ALTER TABLE cannot drop a NOT NULL constraint. To make weight nullable, the
         * table is rebuilt: create a copy with the new definition, copy the rows, drop the old
         * table, rename the copy, and recreate the indexes.
         */
        private val migration5To6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE route_actions_new (
                        clientActionId TEXT NOT NULL PRIMARY KEY,
                        routeId TEXT NOT NULL,
                        action TEXT NOT NULL,
                        weight REAL,
                        occurredAt TEXT NOT NULL,
                        photoClientRequestIdsJson TEXT NOT NULL,
                        status TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        lastError TEXT,
                        createdAtEpochMillis INTEGER NOT NULL,
                        updatedAtEpochMillis INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // Columns are listed by name on both sides, so the copy does not depend on column
                // order. Every existing row keeps its values, including its non-null weight.
                db.execSQL(
                    """
                    INSERT INTO route_actions_new (
                        clientActionId, routeId, action, weight, occurredAt, photoClientRequestIdsJson,
                        status, attemptCount, lastError, createdAtEpochMillis, updatedAtEpochMillis
                    )
                    SELECT
                        clientActionId, routeId, action, weight, occurredAt, photoClientRequestIdsJson,
                        status, attemptCount, lastError, createdAtEpochMillis, updatedAtEpochMillis
                    FROM route_actions
                    """.trimIndent()
                )
                // The old table must be dropped before the rename, because the new name would
                // otherwise collide with it.
                db.execSQL("DROP TABLE route_actions")
                db.execSQL("ALTER TABLE route_actions_new RENAME TO route_actions")
                // Dropping the old table also dropped its indexes, so they are created again on
                // the renamed table.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_route_actions_routeId ON route_actions(routeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_route_actions_status ON route_actions(status)")
            }
        }

        private val migration6To7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A nullable column with no default, so existing actions get NULL notes.
                db.execSQL("ALTER TABLE route_actions ADD COLUMN notes TEXT")
            }
        }

        private val migration7To8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Adds three nullable workflow columns to photo uploads. Existing rows get NULL in
                // each.
                db.execSQL("ALTER TABLE photo_uploads ADD COLUMN workflowVersion TEXT")
                db.execSQL("ALTER TABLE photo_uploads ADD COLUMN workflowStepId TEXT")
                db.execSQL("ALTER TABLE photo_uploads ADD COLUMN workflowDocumentId TEXT")
                db.execSQL("ALTER TABLE route_actions ADD COLUMN workflowVersion TEXT")
                // Because this column is NOT NULL, it needs a default. Existing actions receive an
                // empty JSON array, which means no completed steps.
                db.execSQL("ALTER TABLE route_actions ADD COLUMN completedStepIdsJson TEXT NOT NULL DEFAULT '[]'")
            }
        }
    }
}
