package pl.lorveno.kierowca.tracking

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.lorveno.kierowca.DriverApplication
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.data.AppPreferencesStore
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.upload.DriverDatabase
import pl.lorveno.kierowca.data.upload.RoutePointEntity
import pl.lorveno.kierowca.data.upload.RoutePointOutbox
import pl.lorveno.kierowca.data.upload.RoutePointWorker
import pl.lorveno.kierowca.testing.StubBackendRule
import pl.lorveno.kierowca.testing.WorkHost
import pl.lorveno.kierowca.ui.DriverScreen
import pl.lorveno.kierowca.ui.DriverViewModel

/**
 * GPS tracking of the stand-in's route in progress today (R-203, Gdańsk → Berlin): the app starts the
 * foreground service, fixes from the platform's LocationManager go to the server in batches, and the
 * server's arrival ends tracking.
 */
@RunWith(AndroidJUnit4::class)
class RouteTrackingTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read asks DriverDatabase.get for the DAO again.
     */
    private val points get() = DriverDatabase.get(app).routePointDao()
    /**
     * Unique work name under which the uploads for R-203 are queued.
     */
    private val work = "route-point-sync-R-203"
    /**
     * Each fix adds 60_000_000_000 ns (60 s) to this elapsed-realtime clock, so fixes are a minute
     * apart.
     */
    private var fixAt = 1_000_000_000_000L
    /**
     * Starts ten minutes in the past; each fix adds one minute, so the three fixes in the tracking
     * test all carry past times that increase.
     */
    private var fixTime = System.currentTimeMillis() - 600_000

    @Before
    fun driverSignedIn() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(app)
        // runBlocking would otherwise return the DriverRepository, and JUnit needs a @Before
        // method that returns void.
        Unit
    }

    /**
     * Idles the main looper before each check so that posted callbacks run, for up to 60 s.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) =
        compose.waitUntil(what, 60_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Starts of the tracking service the app asked Android for since the last look. */
    private fun trackingStarts(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == ActiveRouteTrackingService::class.java.name }.toList()

    /** The app's latest start of the tracking service, run as Android would run it. */
    private fun startedTrackingService(): ActiveRouteTrackingService {
        var started: Intent? = null
        // Keeps the last matching start if more than one was requested.
        idleUntil("tracking started") { trackingStarts().lastOrNull()?.also { started = it } != null }
        // create() and startCommand(0, 1) run onCreate and onStartCommand with the app's own
        // intent.
        return Robolectric.buildService(ActiveRouteTrackingService::class.java, started).create().startCommand(0, 1).get()
    }

    /**
     * A GPS fix; fixes a minute apart, as the service asks for fixes at most every 30 s. Their times
     * too: the server takes the newest point by its time, in seconds.
     */
    private fun fix(lat: Double, lon: Double) {
        // Bumped before use, so the first fix is already one step past the start values.
        fixAt += 60_000_000_000L
        fixTime += 60_000
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 8f; time = fixTime; elapsedRealtimeNanos = fixAt
            },
        )
    }

    /** Waits for the fixes to be saved and their upload to be scheduled. */
    private fun queued(count: Int) = idleUntil("$count points queued") {
        // Both must hold: exactly count points are pending for R-203, and an upload is scheduled
        // and not yet finished.
        runBlocking { points.pendingCount("R-203") } == count &&
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get().any { !it.state.isFinished }
    }

    private fun notification(title: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /**
     * Always reports internet; validated decides whether the network counts as working.
     */
    private fun online(validated: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Test
    fun routeInProgressIsTrackedUntilArrivalWhoseNoticeOpensFinishing() {
        // Route location is turned on before launch, so the app starts tracking on its first load.
        runBlocking { AppPreferencesStore(app).setRouteLocationEnabled(true) }
        // WorkHost is built before launch, so the app enqueues into the test WorkManager.
        val host = WorkHost(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            val service = startedTrackingService()
            assertEquals("Kurs w trakcie", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

            fix(54.20, 17.80)
            fix(53.60, 15.90)
            // Two points are saved, and one run sends both as a batch.
            queued(2)
            host.run(work)
            assertEquals(2, backend.stub.routePoints("R-203").size)
            // Points far from the destination leave the route tracking, with no arrival time.
            assertEquals("tracking", backend.stub.route("R-203").trackingStatus)
            assertNull(backend.stub.route("R-203").arrivedAt)

            // A fix at the destination makes the server record the arrival, and the upload run
            // then stops the service.
            fix(52.52, 13.41)
            queued(1)
            host.run(work)
            assertEquals(ActiveRouteTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
            assertEquals("arrived", backend.stub.route("R-203").trackingStatus)
            // Reading the queue empties it, so the check after the next launch sees only new
            // starts.
            trackingStarts()
        }
        // The arrival notification's intent starts a fresh activity, as a tap would.
        val tap = shadowOf(notification("Jesteś na miejscu rozładunku")!!.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use { scenario ->
            idleUntil("finish screen") {
                var screen: DriverScreen? = null
                scenario.onActivity { screen = ViewModelProvider(it)[DriverViewModel::class.java].state.value.screen }
                screen == DriverScreen.FinishRoute
            }
            // The refreshed routes still hold R-203 in progress; its arrival keeps tracking off.
            assertEquals(emptyList<Intent>(), trackingStarts())
        }
    }

    @Test
    fun withRouteLocationOffNothingIsTracked() {
        // Still needed for the test WorkManager and a validated network, although nothing is
        // uploaded.
        WorkHost(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            idleUntil("routes loaded") {
                var routes = 0
                scenario.onActivity { routes = ViewModelProvider(it)[DriverViewModel::class.java].state.value.routes.size }
                routes > 0
            }
            assertEquals(emptyList<Intent>(), trackingStarts())
        }
    }

    @Test
    fun pointsOfARouteNoLongerInProgressStopTrackingAndAreDropped() = runBlocking {
        val host = WorkHost(app)
        val bootstrap = DriverRepository(app).bootstrap(backend.stub.today.toString())
        // Starts tracking directly, without MainActivity.
        ActiveRouteTrackingService.start(app, bootstrap.routes.today.single { it.id == "R-203" }, bootstrap.session.driver, true)
        startedTrackingService()
        // The stub marks the route finished before the upload runs.
        backend.stub.changeRoute("R-203") { it.copy(status = "ZAKOŃCZONA", driverStatus = "ZAKOŃCZONA") }
        RoutePointOutbox(app).enqueue("R-203", "17", Location(LocationManager.GPS_PROVIDER).apply { latitude = 53.0; longitude = 15.0 }, 80, false, 20)

        host.run(work)

        // The upload run stops the service, drops the queued point and sends nothing to the
        // server.
        assertEquals(ActiveRouteTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(0, points.pendingCount("R-203"))
        assertTrue(backend.stub.routePoints("R-203").isEmpty())
    }

    @Test
    fun pointsQueuedOfflineAreSentWhenTheNetworkReturns() = runBlocking {
        val host = WorkHost(app)
        online(false)
        // Without a validated network, the point stays queued.
        RoutePointOutbox(app).enqueue("R-203", "17", Location(LocationManager.GPS_PROVIDER).apply { latitude = 53.0; longitude = 15.0 }, null, true, 20)

        // WorkHost.run also returns when the work asks for a retry (back to ENQUEUED with a higher
        // attempt count), so the point is still pending here.
        host.run(work)
        assertEquals(1, points.pendingCount("R-203"))
        // With the network validated, the next run sends the point and empties the queue.
        online(true)
        host.run(work)

        assertEquals(0, points.pendingCount("R-203"))
        assertEquals(1, backend.stub.routePoints("R-203").size)
    }

    @Test
    fun appStartRequeuesPointsLeftMidSend() = runBlocking {
        val host = WorkHost(app)
        // A process killed while sending leaves its batch SYNCING with no work scheduled.
        points.upsert(RoutePointEntity("p-1", "R-203", "17", 53.0, 15.0, 5.0, null, null, 1_700_000_000, 90, false, status = "SYNCING"))

        (app as DriverApplication).onCreate()
        queued(1)
        host.run(work)

        // The point saved in SYNCING reaches the server under its own client id.
        assertEquals(listOf("p-1"), backend.stub.routePoints("R-203").map { it.clientPointId })
    }
}
