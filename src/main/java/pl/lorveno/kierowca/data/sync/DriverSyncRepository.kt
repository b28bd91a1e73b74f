/*
 * Wraps the network DriverRepository with a local cache. A successful bootstrap or route read is
 * stored as Gson JSON, together with the checksum and version of its sync scope. A failed read is
 * answered from that JSON, marked stale, but only for I/O errors and HTTP 5xx. Sync-state rows
 * keyed by scope, date and route id let shouldRefresh compare stored values against a server
 * scope. cacheConfirmedRoute writes a locally confirmed route into the route cache and patches
 * cached bootstraps for each day the route spans.
 */
package pl.lorveno.kierowca.data.sync

import android.content.Context
import com.google.gson.Gson
import java.io.IOException
import java.time.LocalDate
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.model.BootstrapResponse
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.RouteResponse
import pl.lorveno.kierowca.data.model.SyncScopeDto
import pl.lorveno.kierowca.data.model.SyncStateResponse
import pl.lorveno.kierowca.data.rethrowIfCancellation
import pl.lorveno.kierowca.data.upload.DriverDatabase
import retrofit2.HttpException

/**
 * Cache-first repository for incremental sync.
 *
 * Keeps local bootstrap, route and sync-state snapshots and falls back to them
 * when a network read fails with an I/O or server error.
 */
class DriverSyncRepository(
    context: Context,
    private val repository: DriverRepository = DriverRepository(context),
    private val dao: DriverCacheDao = DriverDatabase.get(context).driverCacheDao(),
    private val gson: Gson = Gson(),
) {

    /**
     * The network call receives the original, possibly null date, while the cache uses
     * requestedDate, which falls back to today's date on the device clock.
     */
    suspend fun bootstrap(date: String?): CachedValue<BootstrapResponse> {
        val requestedDate = date ?: currentDateFallback()
        return try {
            val response = repository.bootstrap(date)
            // The row is keyed by the server's selected date when present, so it can differ from
            // the date the fallback path looks up.
            val cacheDate = response.driverAppSettings?.selectedDate ?: requestedDate
            // Only the "routes" scope supplies the checksum and version; without it both are
            // stored as null.
            val routesScope = response.syncState?.scopes.orEmpty().firstOrNull { it.scope == SCOPE_ROUTES }
            dao.upsertBootstrap(
                DriverBootstrapCacheEntity(
                    date = cacheDate,
                    payloadJson = gson.toJson(response),
                    checksum = routesScope?.checksum,
                    version = routesScope?.version,
                    syncedAtEpochMillis = System.currentTimeMillis(),
                ),
            )
            // Every scope in the response is recorded, not only the routes scope.
            saveSyncStates(response.syncState)
            CachedValue(response, stale = false, syncedAtEpochMillis = System.currentTimeMillis())
        } catch (throwable: Throwable) {
            // The throwable goes to rethrowIfCancellation before any cached fallback is tried.
            throwable.rethrowIfCancellation()
            // The fallback reads the row for requestedDate, not for the server-selected cacheDate.
            cachedBootstrap(requestedDate, throwable)
        }
    }

    suspend fun route(routeId: String): CachedValue<RouteResponse> {
        return try {
            val response = repository.route(routeId)
            // Route rows take their checksum and version from the route_detail scope.
            val scope = response.syncState?.scopes.orEmpty().firstOrNull { it.scope == SCOPE_ROUTE_DETAIL }
            dao.upsertRoute(
                DriverRouteCacheEntity(
                    routeId = routeId,
                    payloadJson = gson.toJson(response),
                    checksum = scope?.checksum,
                    version = scope?.version,
                    syncedAtEpochMillis = System.currentTimeMillis(),
                ),
            )
            saveSyncStates(response.syncState)
            CachedValue(response, stale = false, syncedAtEpochMillis = System.currentTimeMillis())
        } catch (throwable: Throwable) {
            throwable.rethrowIfCancellation()
            cachedRoute(routeId, throwable)
        }
    }

    /**
     * Offline read with no network call: it returns null when no row exists, and any hit is marked
     * stale.
     */
    suspend fun bootstrapFromCache(date: String?): CachedValue<BootstrapResponse>? {
        val requestedDate = date ?: currentDateFallback()
        val cached = dao.bootstrap(requestedDate) ?: return null
        val payload = gson.fromJson(cached.payloadJson, BootstrapResponse::class.java)
        return CachedValue(payload, stale = true, syncedAtEpochMillis = cached.syncedAtEpochMillis)
    }

    /**
     * Checks only that a row exists; the payload is not parsed.
     */
    suspend fun hasBootstrapCache(date: String?): Boolean {
        val requestedDate = date ?: currentDateFallback()
        return dao.bootstrap(requestedDate) != null
    }

    suspend fun routeFromCache(routeId: String): CachedValue<RouteResponse>? {
        val cached = dao.route(routeId) ?: return null
        val payload = gson.fromJson(cached.payloadJson, RouteResponse::class.java)
        return CachedValue(payload, stale = true, syncedAtEpochMillis = cached.syncedAtEpochMillis)
    }

    /**
     * The route row is written without checksum or version. Each distinct date, from the route's
     * span plus the given date, then has its cached bootstrap patched; dates with no cached
     * bootstrap are skipped.
     */
    suspend fun cacheConfirmedRoute(route: DriverRouteDto, date: String?) {
        val syncedAt = System.currentTimeMillis()
        dao.upsertRoute(
            DriverRouteCacheEntity(
                routeId = route.id,
                payloadJson = gson.toJson(RouteResponse(route)),
                checksum = null,
                version = null,
                syncedAtEpochMillis = syncedAt,
            ),
        )

        (routeVisibleDates(route) + listOfNotNull(date)).distinct().forEach { visibleDate ->
            val cached = dao.bootstrap(visibleDate) ?: return@forEach
            val bootstrap = gson.fromJson(cached.payloadJson, BootstrapResponse::class.java)
            // Only entries in the today list whose id matches are replaced; a route not already
            // listed is not added.
            val todayRoutes = bootstrap.routes.today.map { existing ->
                if (existing.id == route.id) route else existing
            }
            // The patched snapshot drops its routes checksum and version.
            dao.upsertBootstrap(
                cached.copy(
                    payloadJson = gson.toJson(
                        bootstrap.copy(routes = bootstrap.routes.copy(today = todayRoutes)),
                    ),
                    checksum = null,
                    version = null,
                    syncedAtEpochMillis = syncedAt,
                ),
            )
        }
    }

    /**
     * A plain pass-through: the result is not cached here, and a null date becomes today's date.
     */
    suspend fun fetchSyncState(date: String?, routeId: String?): SyncStateResponse {
        return repository.syncState(date ?: currentDateFallback(), routeId)
    }

    /**
     * Refresh when no row exists, the checksums differ (null against non-null counts), or the
     * stored version is lower. Example: stored checksum "a" at version 3 refreshes for "a" at 4,
     * but not for "a" at 2.
     */
    suspend fun shouldRefresh(scope: SyncScopeDto): Boolean {
        val stored = dao.syncState(scope.scope, scope.date, scope.routeId)
        return stored == null ||
            stored.checksum != scope.checksum ||
            stored.version < scope.version
    }

    suspend fun saveSyncStates(response: SyncStateResponse?) {
        response?.scopes.orEmpty().forEach { saveSyncScope(it) }
    }

    /**
     * The row key comes from scope, date and routeId, so an upsert with the same triple overwrites
     * the earlier state.
     */
    suspend fun saveSyncScope(scope: SyncScopeDto) {
        dao.upsertSyncState(
            DriverSyncStateEntity(
                key = syncStateKey(scope.scope, scope.date, scope.routeId),
                scope = scope.scope,
                date = scope.date,
                routeId = scope.routeId,
                checksum = scope.checksum,
                version = scope.version,
                computedAt = scope.computedAt,
                syncedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Empties the bootstrap, route and sync-state tables one after another.
     */
    suspend fun clearCache() {
        dao.clearBootstrap()
        dao.clearRoutes()
        dao.clearSyncStates()
    }

    private suspend fun cachedBootstrap(date: String, error: Throwable): CachedValue<BootstrapResponse> {
        val cached = dao.bootstrap(date)
        // The original error is rethrown when no row exists or the error is not eligible for
        // fallback.
        if (cached == null || !error.isReadFallbackAllowed()) throw error
        return CachedValue(
            value = gson.fromJson(cached.payloadJson, BootstrapResponse::class.java),
            stale = true,
            syncedAtEpochMillis = cached.syncedAtEpochMillis,
        )
    }

    private suspend fun cachedRoute(routeId: String, error: Throwable): CachedValue<RouteResponse> {
        val cached = dao.route(routeId)
        if (cached == null || !error.isReadFallbackAllowed()) throw error
        return CachedValue(
            value = gson.fromJson(cached.payloadJson, RouteResponse::class.java),
            stale = true,
            syncedAtEpochMillis = cached.syncedAtEpochMillis,
        )
    }

    /**
     * I/O failures and HTTP 500 to 599 may use the cache; 4xx responses and any other throwable
     * propagate.
     */
    private fun Throwable.isReadFallbackAllowed(): Boolean {
        return when (this) {
            is IOException -> true
            is HttpException -> code() in 500..599
            else -> false
        }
    }

    /**
     * Uses the device's default time zone, and LocalDate.toString gives the ISO year-month-day
     * form used as the cache key.
     */
    private fun currentDateFallback(): String = LocalDate.now().toString()

    /**
     * Inclusive day range from routeDate to unloadingDate. A missing or unparseable routeDate
     * gives an empty list. A missing, unparseable or earlier unloadingDate gives one day, so start
     * D and end D+2 yield three strings.
     */
    private fun routeVisibleDates(route: DriverRouteDto): List<String> {
        val start = route.routeDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return emptyList()
        val end = route.unloadingDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.takeUnless { it.isBefore(start) }
            ?: start
        // The generator returns null once the next day passes end, which ends the sequence.
        return generateSequence(start) { previous ->
            previous.plusDays(1).takeUnless { it.isAfter(end) }
        }.map { it.toString() }.toList()
    }

    /**
     * Matched against SyncScopeDto.scope; this class itself reads only SCOPE_ROUTES and
     * SCOPE_ROUTE_DETAIL.
     */
    companion object {
        const val SCOPE_SESSION = "session"
        const val SCOPE_SETTINGS = "settings"
        const val SCOPE_DISPATCH_SHEET = "dispatch_sheet"
        const val SCOPE_ROUTES = "routes"
        const val SCOPE_ROUTE_DETAIL = "route_detail"
        const val SCOPE_LEAVE_CALENDAR = "leave_calendar"
        const val SCOPE_LEAVE_REQUESTS = "leave_requests"
    }
}
