package pl.lorveno.kierowca.sync

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.R
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.ui.DriverScreen
import pl.lorveno.kierowca.ui.DriverUiState
import pl.lorveno.kierowca.ui.DriverViewModel
import pl.lorveno.kierowca.testing.StubBackendRule
import pl.lorveno.kierowca.testing.WorkHost

/**
 * Push messages on the real Firebase messaging SDK. What FCM would do is played here: hand the
 * service a token, deliver a message (data keys as the server sends them); the driver is signed in.
 */
@RunWith(AndroidJUnit4::class)
class PushMessagesTest {
    private companion object {
        /**
         * Tests append -1 and -2 to get two distinct tokens.
         */
        const val FCM_TOKEN = "cPhoneOfTheDriver:APA91bFakeRegistrationToken"
    }

    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var work: WorkHost
    private lateinit var repository: DriverRepository

    @Before
    fun signedInPhone() {
        // WorkHost is built before sign-in so the test WorkManager and a validated network are
        // already in place when the app enqueues anything.
        work = WorkHost(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        repository = runBlocking { backend.signIn(app) }
    }

    private fun service() = Robolectric.buildService(DriverFirebaseMessagingService::class.java).create().get()

    /**
     * Each delivery uses a fresh service instance and a data-only message, as the server sends it.
     */
    private fun deliver(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage.Builder("123456789012@fcm.googleapis.com").setData(mapOf(*data)).build())

    /**
     * A token FCM issued earlier, kept where the SDK keeps it (its Store): offline, the SDK's own
     * fetch fails, a kept token that is fresh for this app version is returned without one. The SDK
     * takes a token of 22 characters or fewer for an installation id and fetches anew.
     */
    private fun fcmIssuedToken(token: String) {
        val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        val entry = JSONObject().put("token", token).put("appVersion", "$versionCode").put("timestamp", System.currentTimeMillis())
        // commit() writes synchronously, so the entry is stored before the SDK reads it at launch.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit()
            .putString("|T|${app.getString(R.string.gcm_defaultSenderId)}|*", entry.toString()).commit()
    }

    /**
     * Idles the main looper on every poll so that work posted to it runs while waiting, for up to
     * 60 s.
     */
    private fun await(what: String, condition: () -> Boolean) = compose.waitUntil(what, 60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * MainActivity started as Android starts it. Robolectric's controller rather than ActivityScenario: the
     * scenario finds its activity by the intent, which onNewIntent replaces.
     */
    private fun <T> launch(intent: Intent = Intent(app, MainActivity::class.java), block: (ActivityController<MainActivity>) -> T): T {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        try {
            return block(activity)
        } finally {
            // Some tests have already paused and stopped the activity, and pausing again from a
            // non-resumed state would fail; destroy runs in every case.
            if (activity.get().lifecycle.currentState == Lifecycle.State.RESUMED) activity.pause().stop()
            activity.destroy()
        }
    }

    /**
     * ViewModelProvider on the activity returns the DriverViewModel instance held in that
     * activity's ViewModelStore, so this reads the state the screen uses.
     */
    private fun ActivityController<MainActivity>.state(): DriverUiState =
        ViewModelProvider(get())[DriverViewModel::class.java].state.value

    /** A worker without constraints has already run on the test driver's executor when enqueued. */
    private fun ran(uniqueWorkName: String): WorkInfo.State {
        // Exactly one work item must exist under the name; work that the synchronous executor
        // already ran is returned as is, otherwise WorkHost meets its delay and constraints and
        // runs it.
        val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWorkName).get().single()
        return if (info.state.isFinished) info.state else work.run(uniqueWorkName).state
    }

    /**
     * Sync work is looked up by a tag equal to the worker's class name.
     */
    private fun syncWork() = WorkManager.getInstance(app).getWorkInfosByTag(DriverSyncWorker::class.java.name).get()

    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    /**
     * single() also asserts that no more than one notification was posted.
     */
    private fun postedNotification(): Notification = shadowOf(notifications).allNotifications.single()

    private fun assertPostedOn(channelId: String, notification: Notification) {
        assertEquals(channelId, notification.channelId)
        assertTrue(notifications.getNotificationChannel(channelId) != null)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
    }

    @Test
    fun loginRegistersThePushTokenAndANewTokenReplacesIt() {
        // The token is stored before launch, so the app's login-time registration sends it.
        fcmIssuedToken("$FCM_TOKEN-1")
        launch {
            await("token registered") { backend.stub.pushToken?.token == "$FCM_TOKEN-1" }
        }
        assertEquals("android", backend.stub.pushToken?.platform)

        // A token refresh on the service has to replace the registration on the server.
        service().onNewToken("$FCM_TOKEN-2")

        await("new token registered") { backend.stub.pushToken?.token == "$FCM_TOKEN-2" }
    }

    @Test
    fun newRouteNotificationTappedWhileTheAppRunsSwitchesToTheRouteEachTime() {
        val tomorrow = backend.stub.today.plusDays(1)
        launch { main ->
            await("routes") { main.state().screen == DriverScreen.Routes }
            val routeId = backend.stub.addRoute(tomorrow, "POZ", "WRO")

            deliver("type" to "driver_new_route_notification", "routeId" to routeId, "date" to tomorrow.toString())

            // The notification is built by unique work keyed by the route id, which has to be run
            // through WorkHost.
            assertEquals(WorkInfo.State.SUCCEEDED, work.run("driver-new-route-notification-$routeId").state)
            val notification = postedNotification()
            assertPostedOn("new_routes", notification)
            // The title is based on the route's date, which is one day after the stub's today.
            assertEquals("Nowy kurs: jutro", notification.extras.getString(Notification.EXTRA_TITLE))
            // savedIntent is the intent inside the notification's PendingIntent; newIntent hands
            // it to the running activity, as a tap does.
            val tap = shadowOf(notification.contentIntent).savedIntent
            main.newIntent(tap)
            await("route detail open") { main.state().let { it.screen == DriverScreen.Detail && it.selectedRoute?.id == routeId } }

            // Back on the list, the same notification tapped again opens the route again.
            compose.onNodeWithContentDescription("Wstecz").performClick()
            await("routes again") { main.state().screen == DriverScreen.Routes }
            // The same intent is delivered a second time, so the check passes only if the route is
            // opened on every tap, not just the first.
            main.newIntent(tap)
            await("route detail open again") { main.state().screen == DriverScreen.Detail }
        }
    }

    @Test
    fun leaveDecisionNotifiesQueuesASyncAndItsTapOpensTheRequest() {
        // The stub decides the request before the push arrives, so the sync that follows fetches
        // the approved status.
        val requestId = runBlocking { repository.leaveRequests() }.first { it.status == "pending" }.id
        backend.stub.decideLeaveRequest(requestId, approved = true)

        deliver("type" to "driver_leave_request_decision", "leaveRequestId" to requestId,
            "title" to "Wniosek zaakceptowany", "body" to "Urlop zatwierdzony.")

        // ran() is used because this work may already have finished on the synchronous executor
        // when it was enqueued.
        assertEquals(WorkInfo.State.SUCCEEDED, ran("driver-leave-request-decision-$requestId"))
        // Handling the decision also queued a full sync, which has to succeed.
        assertEquals(WorkInfo.State.SUCCEEDED, work.run("driver-sync-all----").state)
        val notification = postedNotification()
        assertPostedOn("leave_request_decisions", notification)
        assertEquals("Wniosek zaakceptowany", notification.extras.getString(Notification.EXTRA_TITLE))
        // A cold start from the notification's intent must open that request.
        launch(shadowOf(notification.contentIntent).savedIntent) { main ->
            await("leave request open") {
                main.state().let { it.screen == DriverScreen.LeaveRequestDetail && it.selectedLeaveRequest?.id == requestId }
            }
            assertEquals("approved", main.state().selectedLeaveRequest?.status)
        }
    }

    @Test
    fun syncHintIsQueuedOnlyWhenTheLiveSocketDoesNotOwnHints() {
        val today = backend.stub.today.toString()
        // The same hint is delivered twice, once while the live socket is connected and once after
        // the activity is stopped.
        val hint = arrayOf("type" to "driver_sync_hint", "scope" to "routes", "date" to today, "version" to "99", "checksum" to "c")
        launch { main ->
            await("live") { main.state().realtimeConnectionState == LiveSyncConnectionState.Connected }
            deliver(*hint)
            // While the socket is connected, a push hint queues no sync work.
            assertTrue(syncWork().isEmpty())

            // Once the activity is stopped, the same hint is queued as routes sync work for today.
            main.pause().stop()
            deliver(*hint)

            assertEquals(WorkInfo.State.SUCCEEDED, work.run("driver-sync-routes-$today--").state)
        }
    }
}
