/*
 * These tests launch MainActivity under Robolectric against StubBackendRule's backend and drive
 * the Compose UI by the texts it shows. Each test signs in first and then opens the activity.
 * waitUntil runs the paused main looper on every poll, so posted callbacks and recompositions take
 * effect before a condition is read. Background uploads do not run by themselves: a test waits
 * until WorkManager holds the unique work and then hands its name to WorkHost.run. Results are
 * checked in the DriverViewModel state and also server-side, through backend.stub or a fresh
 * DriverRepository bootstrap.
 */
package pl.lorveno.kierowca.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import java.io.File
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.PhotoUploadMetadata
import pl.lorveno.kierowca.data.upload.DispatchSheetUploadWorker
import pl.lorveno.kierowca.data.upload.PhotoUploadOutbox
import pl.lorveno.kierowca.data.upload.PhotoUploadStatus
import pl.lorveno.kierowca.data.upload.PhotoUploadWorker
import pl.lorveno.kierowca.testing.StubBackendRule
import pl.lorveno.kierowca.testing.WorkHost

/** The routes list, its reminders and the upload queue, driven through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class RoutesScreenTest {
    @get:Rule val backend = StubBackendRule()
    /**
     * The empty rule hosts no content of its own; it finds the composition of the activity that
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The WorkHost is returned alongside the scenario so the test can run queued work by name; the
     * wait means each test starts with the routes list on screen.
     */
    private fun launchSignedIn(): Pair<WorkHost, ActivityScenario<MainActivity>> {
        val work = WorkHost(app)
        runBlocking { backend.signIn(app) }
        return work to ActivityScenario.launch(MainActivity::class.java).also { waitFor("Kursy na dziś") }
    }

    /**
     * This counts matches instead of asserting one, so no match gives false rather than a failure.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 60 seconds, idling Robolectric's main looper before each check.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(text: String) = waitUntil { shown(text) }

    /**
     * fetchSemanticsNode fails unless exactly one node has the text; a smaller top means higher on
     * the screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun state(scenario: ActivityScenario<MainActivity>): DriverUiState {
        lateinit var state: DriverUiState
        // onActivity runs the block before returning, so the lateinit is set by the time it is
        // read. The activity as owner gives the same DriverViewModel the screen uses.
        scenario.onActivity { state = ViewModelProvider(it)[DriverViewModel::class.java].state.value }
        return state
    }

    @Test
    fun daysRoutesListedCompletedLastThenAnotherDatePickedInThePicker() {
        val today = backend.stub.today
        // The route that starts first on the day is done: it goes to the end of the list.
        backend.stub.changeRoute("R-203") { it.copy(status = "ZAKOŃCZONA", driverStatus = "ZAKOŃCZONA") }
        // Stays in the current month so the picker shows the day without paging: tomorrow, or
        // yesterday when tomorrow is in the next month (e.g. on the 31st it picks the 30th).
        val target = today.plusDays(1).takeIf { it.month == today.month } ?: today.minusDays(1)
        backend.stub.addRoute(target, "GDA", "WRO")
        val (_, scenario) = launchSignedIn()
        scenario.use {
            waitFor("UR-26")
            assertTrue(top("ZJ-118") < top("ZJ-119") && top("ZJ-119") < top("UR-26"))

            // The date field shows the selected day as dd.MM.yyyy; clicking it opens the picker.
            compose.onNodeWithText(today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).performClick()
            val day = target.dayOfMonth.toString()
            // Takes a clickable node whose text is just the day number, or a longer text holding
            // the year and the day as a whole word; the word boundary keeps day 1 from matching 12
            // or 21.
            compose.onNode(hasClickAction() and SemanticsMatcher("day $day of the picker") { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any {
                    it.text == day || (it.text.contains("${target.year}") && Regex("\\b$day\\b").containsMatchIn(it.text))
                }
            }).performClick()
            compose.onNodeWithText("Wybierz").performClick()

            waitFor("Gdańsk, port → Wrocław, terminal")
            // selectedDate is kept as the ISO form of the date.
            assertEquals(target.toString(), state(scenario).selectedDate)
            assertTrue(!shown("ZJ-118"))
        }
    }

    @Test
    fun confirmedTachographDownloadClearsTheCard() {
        val (_, scenario) = launchSignedIn()
        scenario.use {
            compose.onNodeWithText("Zrobione").performClick()
            compose.onNodeWithText("Potwierdzam").performClick()

            waitUntil { !shown("• Zgraj dane z karty kierowcy") }
            // A new bootstrap asks the server again, so this checks that the acknowledgement was
            // stored there, not only hidden on screen.
            val reminder = runBlocking { DriverRepository(app).bootstrap(backend.stub.today.toString()).tachographReminder }
            assertTrue(reminder!!.tasks.isNullOrEmpty())
        }
    }

    @Test
    fun dispatchSheetPhotoFromTheCameraReachesTheServer() {
        // Granting up front leaves no permission request pending in the flow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (work, scenario) = launchSignedIn()
        scenario.use {
            compose.onNodeWithText("Zrób zdjęcie karty").performClick()
            // The camera app's part: it writes the picture to the file it was given and reports success.
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivityForResult
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
                @Suppress("DEPRECATION")
                val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(-1, -40, -1, -32) + "karta".toByteArray()) }
                // The result intent is null: with EXTRA_OUTPUT the picture arrives through the
                // file, not the intent.
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
            }
            waitUntil { state(scenario).dispatchSheetUploads.isNotEmpty() }
            // single() also asserts that exactly one upload was recorded.
            val upload = state(scenario).dispatchSheetUploads.single()

            // The row shows before its work is queued.
            val name = DispatchSheetUploadWorker.uniqueWorkName(upload.clientRequestId)
            waitUntil { WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().isNotEmpty() }
            work.run(name)
            compose.onNodeWithText("Kursy").performClick()

            waitFor("Zdjęcie karty wysłane.")
            // The reminder's photo must carry the clientRequestId of the upload the screen showed.
            val reminder = runBlocking { DriverRepository(app).bootstrap(backend.stub.today.toString()).dispatchSheetReminder }
            assertEquals(upload.clientRequestId, reminder!!.photo!!.clientRequestId)
        }
    }

    @Test
    fun failedUploadRetriedFromTheQueueScreenIsConfirmed() {
        // Signs in without launching the activity, so the failed upload exists before the screen
        // opens.
        val work = WorkHost(app)
        runBlocking { backend.signIn(app) }
        // The office cancels the route while its photo is on the way: the upload fails for good.
        backend.stub.changeRoute("R-202") { it.copy(status = "ANULOWANA", driverStatus = null) }
        val picture = Uri.fromFile(File(app.cacheDir, "ladunek.jpg").apply { writeBytes("jpeg ladunek".toByteArray()) })
        // The upload is put straight into the outbox and its worker runs while the route is
        // cancelled.
        val upload = runBlocking { PhotoUploadOutbox(app).enqueue("R-202", picture, "camera", PhotoUploadMetadata()) }
        work.run(PhotoUploadWorker.uniqueWorkName(upload.clientRequestId))
        // Back to planned, a status uploadPhoto accepts, so the retry can succeed.
        backend.stub.changeRoute("R-202") { it.copy(status = "ZAPLANOWANA", driverStatus = "ZAPLANOWANA") }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("Wysyłka wymaga uwagi: 1")
            compose.onNodeWithText("Wysyłka wymaga uwagi: 1").performClick()
            waitFor("Kolejka zdjęć")
            // The state keeps the status as its stored string, hence the comparison with
            // storageValue.
            assertEquals(PhotoUploadStatus.FailedPermanent.storageValue, state(scenario).queuedPhotoUploads.single().status)

            compose.onNodeWithText("Ponów").performClick()
            val name = PhotoUploadWorker.uniqueWorkName(upload.clientRequestId)
            // The failed run's entry is already finished, so waiting for an unfinished one waits
            // for the retry's own work.
            waitUntil { WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().any { !it.state.isFinished } }
            work.run(name)

            waitFor("Brak zdjęć do przesłania")
            // The server must hold a photo with the same clientRequestId.
            assertTrue(backend.stub.route("R-202").photos.orEmpty().any { it.clientRequestId == upload.clientRequestId })
        }
    }
}
