package pl.lorveno.kierowca.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.testing.StubBackendRule

/** The app's live sync client on the stand-in's realtime channel, configured by the bootstrap. */
@RunWith(AndroidJUnit4::class)
class LiveSyncTest {
    @get:Rule val backend = StubBackendRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Thread-safe holders, because the client calls its callbacks from its own threads while the
     * test thread reads them.
     */
    private val hints = CopyOnWriteArrayList<DriverSyncHint>()
    private val connections = AtomicInteger()
    private val authFailures = AtomicInteger()
    private lateinit var repository: DriverRepository
    private lateinit var client: DriverLiveSyncClient

    /**
     * Order matters: the bootstrap needs the signed-in session, and the client needs the
     * bootstrap's driver id and realtime settings.
     */
    private fun connect() = runBlocking {
        repository = backend.signIn(context)
        val bootstrap = repository.bootstrap(backend.stub.today.toString())
        client = DriverLiveSyncClient(
            repository = repository,
            onConnected = { connections.incrementAndGet() },
            onHint = { hints += it },
            onAuthenticationFailed = { authFailures.incrementAndGet() },
        )
        client.start(bootstrap.session.driver.id, bootstrap.realtime)
        // connect() returns only once the client is Connected, so every test starts with exactly
        // one onConnected call.
        await("connected") { client.connectionState.value == LiveSyncConnectionState.Connected }
    }

    @After
    fun closeClient() {
        // A test that fails during sign-in or bootstrap leaves client unset, so an unguarded
        // close() would throw.
        if (::client.isInitialized) client.close()
    }

    /**
     * Polls every 20 ms for up to 60 s; the failure message includes the client's diagnostics.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("not $what in 60 s; ${client.diagnostics()}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun subscribedClientGetsTheOfficesRouteChangeAsAHint() = runBlocking {
        connect()
        val today = backend.stub.today.toString()
        assertEquals(1, connections.get())
        // The stub has recorded a status report from the client saying it is connected with a
        // socket id.
        await("reported connected") { backend.stub.realtimeStatuses.any { it.reverbStatus == "connected" && it.socketId != null } }

        backend.stub.addRoute(backend.stub.today, "POZ", "WRO")

        await("told of the new route") { hints.any { it.scope == "routes" && it.date == today } }
        // single() fails if the server reports no routes scope, or more than one.
        val serverScope = repository.syncState(today).scopes.single { it.scope == "routes" }
        val hint = hints.last { it.scope == "routes" }
        assertEquals(serverScope.version, hint.version)
        assertEquals(serverScope.checksum, hint.checksum)
    }

    @Test
    fun droppedConnectionIsReestablished() {
        connect()

        backend.stub.dropLiveConnections()

        // A count of two shows that a new connection was made, not that the old one came back to
        // the Connected state.
        await("connected again") { connections.get() == 2 && client.connectionState.value == LiveSyncConnectionState.Connected }
        assertTrue(backend.stub.realtimeStatuses.any { it.reverbStatus == "error" || it.reverbStatus == "disconnected" })
    }

    @Test
    fun revokedSessionStopsTheClient() {
        connect()

        // The token is revoked before the sockets drop, so the reconnect is refused; the
        // connection count staying at 1 shows the client stopped rather than reconnecting.
        backend.stub.revokeToken()
        backend.stub.dropLiveConnections()

        await("stopped") { authFailures.get() == 1 && client.connectionState.value == LiveSyncConnectionState.Stopped }
        assertEquals(1, connections.get())
    }
}
