/*
 * Runs the photo, dispatch-sheet and route-action outboxes end to end. Each enqueue stores a row
 * in DriverDatabase, and WorkHost runs the matching worker by its unique work name. The test then
 * checks both the stored row and the route or bootstrap held by the stub backend. The receipt
 * verifiers are checked on their own as well: a receipt confirms an upload only when both its
 * client request id and its content hash match.
 */
package pl.lorveno.kierowca.data.upload

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pl.lorveno.kierowca.data.PhotoUploadMetadata
import pl.lorveno.kierowca.data.model.DispatchSheetUploadReceiptDto
import pl.lorveno.kierowca.data.model.PhotoUploadReceiptDto
import pl.lorveno.kierowca.testing.StubBackendRule
import pl.lorveno.kierowca.testing.WorkHost

/** The outboxes and their workers against the stand-in backend, run by WorkManager's test driver. */
@RunWith(AndroidJUnit4::class)
class UploadQueuesTest {
    @get:Rule val backend = StubBackendRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use calls DriverDatabase.get afresh.
     */
    private val database get() = DriverDatabase.get(context)

    /**
     * Writes the bytes to a file in the cache directory and returns its file Uri, so the outbox
     * reads real content; by default the content is the text "jpeg " plus the name, not actual
     * image data.
     */
    private fun picture(name: String, bytes: ByteArray = "jpeg $name".toByteArray()): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    @Test
    fun cargoPhotoIsUploadedAndConfirmedByItsReceipt() = runBlocking {
        val work = WorkHost(context)
        backend.signIn(context)
        val upload = PhotoUploadOutbox(context).enqueue("R-201", picture("ladunek.jpg"), "camera", PhotoUploadMetadata(takenAt = "2026-12-17T08:00:00Z"), stage = "loading")

        // The work name is derived from the upload's client request id, so the run targets exactly
        // this photo's worker.
        work.run(PhotoUploadWorker.uniqueWorkName(upload.clientRequestId))

        val stored = database.photoUploadDao().find(upload.clientRequestId)!!
        // The server's copy is found by the same client request id, which ties it to the server
        // photo id stored locally.
        val serverPhoto = backend.stub.route("R-201").photos.single { it.clientRequestId == upload.clientRequestId }
        assertEquals(PhotoUploadStatus.Confirmed.storageValue, stored.status)
        assertEquals(serverPhoto.id, stored.serverPhotoId)
        assertEquals("loading", serverPhoto.stage)
    }

    @Test
    fun receiptForOtherBytesOrAnotherUploadConfirmsNothing() {
        val photo = PhotoUploadEntity("c-1", "R-201", "/x.jpg", "camera", takenAt = null, latitude = null, longitude = null,
            locationAccuracyMeters = null, mimeType = "image/jpeg", size = 3, contentSha256 = "ABCD")
        // The hash comparison ignores letter case: stored ABCD matches a receipt's abcd, while one
        // changed character or another client request id is rejected. The sheet verifier follows
        // the same rule with the cases swapped.
        assertTrue(PhotoUploadReceiptVerifier.matches(photo, PhotoUploadReceiptDto("c-1", "p-1", "abcd", null)))
        assertFalse(PhotoUploadReceiptVerifier.matches(photo, PhotoUploadReceiptDto("c-1", "p-1", "abce", null)))
        assertFalse(PhotoUploadReceiptVerifier.matches(photo, PhotoUploadReceiptDto("c-2", "p-1", "abcd", null)))
        val sheet = DispatchSheetUploadEntity("s-1", "2026-12-17", null, "/s.jpg", "camera", null, null, null, null, "image/jpeg", 3, "abcd")
        assertTrue(DispatchSheetUploadReceiptVerifier.matches(sheet, DispatchSheetUploadReceiptDto("s-1", "p-2", "ABCD", null)))
        assertFalse(DispatchSheetUploadReceiptVerifier.matches(sheet, DispatchSheetUploadReceiptDto("s-1", "p-2", "abce", null)))
        assertFalse(DispatchSheetUploadReceiptVerifier.matches(sheet, DispatchSheetUploadReceiptDto("s-9", "p-2", "abcd", null)))
    }

    @Test
    fun dispatchSheetPhotoReachesTheDaysReminderAndLeavesTheQueue() = runBlocking {
        val work = WorkHost(context)
        val repository = backend.signIn(context)
        val workDate = backend.stub.today.toString()
        val upload = DispatchSheetUploadOutbox(context).enqueue(workDate, null, picture("karta.jpg"), "camera", PhotoUploadMetadata())

        work.run(DispatchSheetUploadWorker.uniqueWorkName(upload.clientRequestId))

        // A confirmed sheet appears in the day's bootstrap reminder, while its local row and file
        // are both removed rather than kept.
        assertEquals(upload.clientRequestId, repository.bootstrap(workDate).dispatchSheetReminder?.photo?.clientRequestId)
        assertNull(database.dispatchSheetUploadDao().find(upload.clientRequestId))
        assertFalse(File(upload.localPath).exists())
    }

    @Test
    fun routeStartReachesTheServer() = runBlocking {
        val work = WorkHost(context)
        backend.signIn(context)
        // The notes are given with surrounding spaces; the server route's loading notes come back
        // trimmed, as checked below.
        val action = RouteActionOutbox(context).enqueueStart("R-201", loadingWeight = 18.4, photoClientRequestIds = emptyList(), notes = " Plomba 77 ")

        work.run(RouteActionWorker.uniqueWorkName(action.clientActionId))

        val route = backend.stub.route("R-201")
        assertEquals("CONFIRMED", database.routeActionDao().find(action.clientActionId)!!.status)
        assertEquals("W TRAKCIE", route.driverStatus)
        assertEquals(18.4, route.loadingWeight!!, 0.0)
        assertEquals("Plomba 77", route.loadingNotes)
    }

    @Test
    fun startOfARouteTheOfficeCancelledBecomesAConflictTheDriverSees() = runBlocking {
        val work = WorkHost(context)
        backend.signIn(context)
        // The route is cancelled on the server before the start is sent, so the start meets a
        // route it no longer fits.
        backend.stub.changeRoute("R-202") { it.copy(status = "ANULOWANA", driverStatus = null) }
        val action = RouteActionOutbox(context).enqueueStart("R-202", loadingWeight = 10.0, photoClientRequestIds = emptyList())

        work.run(RouteActionWorker.uniqueWorkName(action.clientActionId))

        val failed = database.routeActionDao().find(action.clientActionId)!!
        assertEquals("FAILED_CONFLICT", failed.status)
        // The stored error ends with the server's route status and a note that the phone keeps its
        // data; passing it as the assertion message prints the full text if the check fails.
        assertTrue(failed.lastError!!, failed.lastError!!.endsWith("Status kursu na serwerze: ANULOWANA. Dane w telefonie pozostają zachowane."))
        // The refused start leaves the server route cancelled.
        assertEquals("ANULOWANA", backend.stub.route("R-202").status)
    }
}
