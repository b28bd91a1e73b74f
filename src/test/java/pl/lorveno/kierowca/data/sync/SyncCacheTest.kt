/*
 * Exercises DriverSyncRepository's local cache and DriverSyncWorker. A bootstrap fetched online is
 * stored and later served marked stale once the backend is closed. StartupOfflineFallbackLoader
 * returns stored data when the online load throws at once. The worker refetches only the scopes
 * the server reports as changed, which the test tells apart by the sync timestamps kept in
 * DriverDatabase.
 */
package pl.lorveno.kierowca.data.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ConnectException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pl.lorveno.kierowca.data.upload.DriverDatabase
import pl.lorveno.kierowca.sync.DriverSyncWorker
import pl.lorveno.kierowca.testing.StubBackendRule
import pl.lorveno.kierowca.testing.WorkHost

@RunWith(AndroidJUnit4::class)
class SyncCacheTest {
    @get:Rule val backend = StubBackendRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun bootstrapIsCachedAndServedFromTheCacheWhenTheServerIsDown() = runBlocking {
        val repository = backend.signIn(context)
        val sync = DriverSyncRepository(context, repository)
        val date = backend.stub.today.toString()
        // This first call has to succeed online, since the cached copy it leaves behind is what
        // the offline call returns.
        val online = sync.bootstrap(date)

        // Closing the stub makes the next request fail, so the same call can only be answered from
        // the cache.
        backend.stub.close()
        val offline = sync.bootstrap(date)

        assertFalse(online.stale)
        assertTrue(offline.stale)
        assertEquals(online.value.routes.today.map { it.id }, offline.value.routes.today.map { it.id })
    }

    @Test
    fun startupFallsBackToStoredDataWhenTheNetworkFailsAtOnce() = runBlocking {
        val loaded = StartupOfflineFallbackLoader().load(
            onlineLoad = { throw ConnectException("Connection refused") },
            offlineLoad = { "stored" },
        )

        assertEquals("stored", loaded)
    }

    @Test
    fun syncWorkerFetchesEachStaleScopeAndNothingElse() = runBlocking {
        val work = WorkHost(context)
        val repository = backend.signIn(context)
        val sync = DriverSyncRepository(context, repository)
        val dao = DriverDatabase.get(context).driverCacheDao()
        val date = backend.stub.today.toString()
        sync.bootstrap(date)
        sync.route("R-201")
        // Pairs the write times of the cached bootstrap and route detail; if the worker refetched
        // either scope, the pair would change.
        suspend fun fetchedAt() = dao.bootstrap(date)!!.syncedAtEpochMillis to dao.route("R-201")!!.syncedAtEpochMillis
        val before = fetchedAt()

        // The name passed to work.run repeats the date and route id given to enqueue.
        DriverSyncWorker.enqueue(context, date, "R-201")
        work.run("driver-sync-all-$date-R-201")
        assertEquals("nothing changed, nothing fetched", before, fetchedAt())

        // The office decides a leave request and changes a route: the leave scope, listed before the
        // route scopes, is only recorded; the day's routes and the route detail are fetched again.
        backend.stub.decideLeaveRequest(repository.leaveRequests().first { it.status == "pending" }.id, approved = true)
        backend.stub.changeRoute("R-201") { it.copy(notes = "Rampa 4, wjazd od ul. Składowej") }
        DriverSyncWorker.enqueue(context, date, "R-201")
        work.run("driver-sync-all-$date-R-201")

        // Both the day's list and the route detail, read back from the cache after the second run,
        // carry the new notes, so each route scope was fetched again.
        val cachedDay = sync.bootstrapFromCache(date)!!.value.routes.today.single { it.id == "R-201" }
        assertEquals("Rampa 4, wjazd od ul. Składowej", cachedDay.notes)
        assertEquals("Rampa 4, wjazd od ul. Składowej", sync.routeFromCache("R-201")!!.value.route.notes)
        val server = repository.syncState(date, "R-201").scopes
        // Measured against the server's current scopes, none still calls for a refresh, including
        // the leave scope that the worker only recorded.
        server.forEach { assertFalse("${it.scope} still stale", sync.shouldRefresh(it)) }
    }
}
