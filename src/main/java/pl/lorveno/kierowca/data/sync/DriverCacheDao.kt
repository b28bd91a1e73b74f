/*
 * Room data-access interface over three tables: bootstrap payloads keyed by date, route caches
 * looked up by routeId, and sync states matched on scope, date and routeId. Each table gets a
 * single-row lookup that returns null when absent, an upsert, a full-table read and a full-table
 * delete. All calls suspend.
 */
package pl.lorveno.kierowca.data.sync

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface DriverCacheDao {
    /**
     * Date is the primary key, so at most one row can match.
     */
    @Query("SELECT * FROM driver_bootstrap_cache WHERE date = :date LIMIT 1")
    suspend fun bootstrap(date: String): DriverBootstrapCacheEntity?

    @Upsert
    suspend fun upsertBootstrap(cache: DriverBootstrapCacheEntity)

    @Query("SELECT * FROM driver_route_cache")
    suspend fun allRouteCaches(): List<DriverRouteCacheEntity>

    @Query("SELECT * FROM driver_bootstrap_cache")
    suspend fun allBootstrapCaches(): List<DriverBootstrapCacheEntity>

    @Query("SELECT * FROM driver_route_cache WHERE routeId = :routeId LIMIT 1")
    suspend fun route(routeId: String): DriverRouteCacheEntity?

    @Upsert
    suspend fun upsertRoute(cache: DriverRouteCacheEntity)

    @Query("SELECT * FROM driver_sync_state")
    suspend fun allSyncStates(): List<DriverSyncStateEntity>

    @Query("SELECT * FROM driver_sync_state WHERE scope = :scope AND date = :date AND routeId = :routeId LIMIT 1")
    suspend fun syncState(scope: String, date: String?, routeId: String?): DriverSyncStateEntity?

    @Upsert
    suspend fun upsertSyncState(state: DriverSyncStateEntity)

    /**
     * Deletes every row with no filter; the three clear calls are separate and not wrapped in one
     * transaction here.
     */
    @Query("DELETE FROM driver_route_cache")
    suspend fun clearRoutes()

    @Query("DELETE FROM driver_bootstrap_cache")
    suspend fun clearBootstrap()

    @Query("DELETE FROM driver_sync_state")
    suspend fun clearSyncStates()
}
