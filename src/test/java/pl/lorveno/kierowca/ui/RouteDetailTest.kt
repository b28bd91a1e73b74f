/*
 * Drives route detail through MainActivity on a 411dp by 2400dp screen. It covers starting and
 * finishing routes, cargo photos, dictated notes, map navigation, the location permission, and a
 * refused finish sent again. Each test signs in, opens a route by tapping its code and waits for
 * the cargo section of the detail. The app queues photos and route actions as unique WorkManager
 * work. Tests pass those unique names to WorkHost.run and then read the stub to see what arrived.
 * Camera, picker, speech and permission answers are given through Robolectric shadows.
 */
package pl.lorveno.kierowca.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.data.PhotoUploadMetadata
import pl.lorveno.kierowca.data.upload.PhotoUploadOutbox
import pl.lorveno.kierowca.data.upload.PhotoUploadWorker
import pl.lorveno.kierowca.data.upload.RouteActionWorker
import pl.lorveno.kierowca.testing.StubBackendRule
import pl.lorveno.kierowca.testing.WorkHost

/** Route detail, the loading and unloading stages and the cargo photos, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class RouteDetailTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * WorkHost is created before sign-in, and the returned instance is the one tests hand work
     * names to.
     */
    private fun signedIn(): WorkHost = WorkHost(app).also { runBlocking { backend.signIn(app) } }

    /**
     * By default this signs in here. A test that seeds data first passes the WorkHost it already
     * created.
     */
    private fun launchOnRoute(code: String, work: WorkHost = signedIn()): Pair<WorkHost, ActivityScenario<MainActivity>> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(code)
        compose.onNodeWithText(code).performClick()
        waitFor("Dokumentacja ładunku")
        return work to scenario
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(text: String) = waitUntil { shown(text) }

    private fun state(scenario: ActivityScenario<MainActivity>): DriverUiState {
        lateinit var state: DriverUiState
        scenario.onActivity { state = ViewModelProvider(it)[DriverViewModel::class.java].state.value }
        return state
    }

    /**
     * True while any work under the unique name has not finished; false when there is none.
     */
    private fun pending(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().any { !it.state.isFinished }

    /**
     * Polls for an activity started for result without taking it, then removes it, so the next
     * call sees the following one.
     */
    private fun nextStarted(scenario: ActivityScenario<MainActivity>): Intent {
        lateinit var intent: Intent
        waitUntil {
            var next: Intent? = null
            scenario.onActivity { next = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            // intent is assigned only when one was found, and the expression is non-null exactly
            // then.
            next?.let { intent = it } != null
        }
        scenario.onActivity { shadowOf(it).nextStartedActivityForResult }
        return intent
    }

    // The camera app's part: it writes the picture to the file it was given and reports success.
    private fun takePicture(scenario: ActivityScenario<MainActivity>) {
        val intent = nextStarted(scenario)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        @Suppress("DEPRECATION")
        val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        scenario.onActivity { activity ->
            activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(-1, -40, -1, -32) + output.toString().toByteArray()) }
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        }
    }

    @Test
    fun routeStartedWithStepWeightPhotosAndDictatedNotesReachesTheServer() {
        // Granted up front so that neither the camera nor dictation asks for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val (work, scenario) = launchOnRoute("ZJ-118")
        scenario.use {
            compose.onNodeWithText("Rozpocznij kurs").performClick()
            waitFor("Sprawdź naczepę (wymagane)")

            // The required steps block the submit one by one, with the rule's own words.
            waitFor("Uzupełnij krok „Sprawdź naczepę”.")
            // Ticking the first step moves the blocking message on to the next required step.
            compose.onNodeWithText("Sprawdź naczepę (wymagane)").performClick()
            waitFor("Uzupełnij krok „Wpisz tonaż”.")
            // The submit button stays disabled while the weight is missing.
            compose.onNode(hasText("Rozpocznij kurs") and isNotEnabled()).assertExists()
            // Entered with a decimal comma; the server must receive 24.5.
            compose.onNodeWithText("Tonaż załadunku (t)").performTextInput("24,5")

            compose.onNodeWithText("Zrób zdjęcie").performClick()
            takePicture(scenario)
            waitUntil { state(scenario).photoUploads.size == 1 }
            // Several photos: the camera opens again after each one until the driver backs out of it.
            compose.onNodeWithText("Zrób kilka zdjęć").performClick()
            takePicture(scenario)
            waitUntil { state(scenario).photoUploads.size == 2 }
            // The camera was reopened after the second photo. Cancelling it ends the series at two
            // photos.
            val again = nextStarted(scenario)
            scenario.onActivity { shadowOf(it).receiveResult(again, Activity.RESULT_CANCELED, null) }
            // The consignment note goes to its workflow document from the file picker.
            compose.onNodeWithText("Plik").performClick()
            val picker = nextStarted(scenario)
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            // The picked file becomes the third upload, and the final assertion checks that it is
            // linked to the workflow document "cmr".
            val note = Uri.fromFile(File(app.cacheDir, "cmr.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32) + "cmr".toByteArray()) })
            scenario.onActivity { shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(note)) }
            waitUntil { state(scenario).photoUploads.size == 3 }

            compose.onNodeWithText("Dyktuj uwagę").performClick()
            // Answers the recognizer the app created most recently with one recognition result.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("brama numer 3")) })
            waitUntil { state(scenario).routeStageNotesText == "brama numer 3" }

            compose.onNodeWithText("Rozpocznij kurs").performClick()
            waitFor("Dokumentacja ładunku")

            val photos = state(scenario).photoUploads.map { it.clientRequestId }
            // The photos are uploaded before the route action, so the action's photo ids can be
            // matched on the server.
            photos.forEach { work.run(PhotoUploadWorker.uniqueWorkName(it)) }
            val action = state(scenario).routeActions.single()
            val name = RouteActionWorker.uniqueWorkName(action.clientActionId)
            // The action's work may already have finished; it is run only while still pending.
            if (pending(name)) work.run(name)

            waitUntil { backend.stub.route("R-201").status == "W TRAKCIE" }
            val sent = backend.stub.routeActions("R-201").single()
            assertEquals(24.5, sent.weight!!, 0.0)
            assertEquals("brama numer 3", sent.notes)
            // Only the ticked checklist step is expected in the sent action.
            assertEquals(listOf("load-check"), sent.completedStepIds)
            assertEquals(photos.toSet(), sent.photoClientRequestIds.toSet())
            assertEquals(listOf("cmr"), backend.stub.route("R-201").photos.mapNotNull { it.workflowDocumentId })
        }
    }

    @Test
    fun routeFinishedAndThenCompleted() {
        // R-202 starts already in progress with a loading weight, so its detail offers unloading.
        backend.stub.changeRoute("R-202") { it.copy(status = "W TRAKCIE", driverStatus = "W TRAKCIE", loadingWeight = 20.0) }
        val (work, scenario) = launchOnRoute("ZJ-119")
        scenario.use {
            compose.onNodeWithText("Zgłoś rozładunek").performClick()
            waitFor("Zakończ rozładunek")
            compose.onNodeWithText("Zakończ rozładunek").performClick()
            waitFor("Dokumentacja ładunku")

            val action = state(scenario).routeActions.single()
            // Runs the queued finish action so that it reaches the server.
            work.run(RouteActionWorker.uniqueWorkName(action.clientActionId))
            waitUntil { backend.stub.route("R-202").status == "ZAKOŃCZONA" }
            // Confirmed by the server, the finish no longer counts as unresolved.
            waitUntil { state(scenario).routeActions.isEmpty() }

            // Completing is only tried after the server has confirmed the finish.
            compose.onNodeWithText("Zakończ kurs").performClick()
            waitFor("Kurs zakończony")
            // Completing must set the route's operational status on the server.
            assertEquals("ZREALIZOWANA", backend.stub.route("R-202").operationalStatus)
        }
    }

    @Test
    fun queuedPhotoOpenedFullScreenThenDeletedAfterTheDialog() {
        val picture = Uri.fromFile(File(app.cacheDir, "ladunek.jpg").apply { writeBytes("jpeg ladunek".toByteArray()) })
        val work = signedIn()
        // Queued before launch, so the route opens with the photo already listed.
        val upload = runBlocking { PhotoUploadOutbox(app).enqueue("R-201", picture, "camera", PhotoUploadMetadata(), "loading") }
        val (_, scenario) = launchOnRoute("ZJ-118", work)
        scenario.use {
            waitFor("Usuń")
            // The queued photo opens full screen from its local file.
            compose.onNodeWithContentDescription("Zdjęcie").performClick()
            // Tapping the photo must open the full-screen photo screen for that upload.
            waitUntil { state(scenario).screen == DriverScreen.Photo }
            assertEquals(upload.clientRequestId, state(scenario).selectedPhoto!!.clientRequestId)
            compose.onNodeWithContentDescription("Wstecz").performClick()
            waitFor("Usuń")
            compose.onNodeWithText("Usuń").performClick()
            // Once the dialog is up, two nodes read "Usuń"; the one inside the dialog confirms the
            // deletion.
            compose.onNode(hasText("Usuń") and hasAnyAncestor(isDialog())).performClick()

            waitUntil { state(scenario).photoUploads.isEmpty() }
            // Deleting the photo must also leave no unfinished upload work under its name.
            assertTrue(!pending(PhotoUploadWorker.uniqueWorkName(upload.clientRequestId)))
        }
    }

    @Test
    fun navigationFallsBackToAnyMapAppWhenGoogleMapsIsMissing() {
        // Only a plain map app that opens geo: points is installed.
        val mapApp = ComponentName("org.example.maps", "org.example.maps.MapActivity")
        // Registers one plain activity that answers geo: VIEW intents, and no other map app.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(mapApp)
            addIntentFilterForActivity(mapApp, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("geo")
            })
        }
        // checkActivities makes startActivity throw for intents that no registered activity
        // resolves, so the app has to fall back to this one.
        shadowOf(app).checkActivities(true)
        val (_, scenario) = launchOnRoute("ZJ-118")
        scenario.use {
            // Index 1 picks the second "Nawiguj" button; the assertion below ties it to the
            // destination's coordinates.
            compose.onAllNodesWithText("Nawiguj")[1].performClick()
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                val destination = backend.stub.route("R-201").destinationNavigation!!
                assertEquals("geo", started.data!!.scheme)
                // A prefix check, since more may follow the coordinates in the Uri.
                assertTrue(started.data.toString().startsWith("geo:${destination.latitude},${destination.longitude}"))
            }
        }
    }

    @Test
    fun routeThatNeedsGpsAsksForLocationFirstAndThenOpensTheStart() {
        // Makes location mandatory for routes, so starting a route must ask for it first.
        backend.stub.changeSetting("routeLocationMode", "required")
        val (_, scenario) = launchOnRoute("ZJ-118")
        scenario.use {
            compose.onNodeWithText("Rozpocznij kurs").performClick()
            waitFor("Firma wymaga lokalizacji w trakcie kursu. Zezwól na nią, aby rozpocząć kurs.")
            compose.onNodeWithText("Zezwól").performClick()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
                // Granted in the shadow app before the callback, so the app's later permission
                // checks pass.
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                // A zero-filled IntArray gives PERMISSION_GRANTED for every requested permission.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
            }
            waitUntil { state(scenario).screen == DriverScreen.StartRoute }
        }
    }

    @Test
    fun finishRefusedInAConflictIsSentAgainFromTheDetail() {
        backend.stub.changeRoute("R-202") { it.copy(status = "W TRAKCIE", driverStatus = "W TRAKCIE", loadingWeight = 20.0) }
        val (work, scenario) = launchOnRoute("ZJ-119")
        scenario.use {
            compose.onNodeWithText("Zgłoś rozładunek").performClick()
            waitFor("Zakończ rozładunek")
            compose.onNodeWithText("Zakończ rozładunek").performClick()
            waitFor("Dokumentacja ładunku")

            // The office puts the route back before the finish arrives: the server refuses it.
            backend.stub.changeRoute("R-202") { it.copy(status = "ZAPLANOWANA", driverStatus = "ZAPLANOWANA") }
            // Read before the run, while the finish is the single unresolved action.
            val name = RouteActionWorker.uniqueWorkName(state(scenario).routeActions.single().clientActionId)
            // The server refuses the finish, and the detail must then offer to send it again.
            work.run(name)
            waitFor("Wyślij ponownie")

            // The route is put back in progress, so the resend is accepted.
            backend.stub.changeRoute("R-202") { it.copy(status = "W TRAKCIE", driverStatus = "W TRAKCIE") }
            compose.onNodeWithText("Wyślij ponownie").performClick()
            // Tapping re-queues the work under the same unique name. Waiting until it is pending
            // ensures it exists before run is called.
            waitUntil { pending(name) }
            work.run(name)
            waitUntil { backend.stub.route("R-202").status == "ZAKOŃCZONA" }
        }
    }
}
