/*
 * Runs leave requests through MainActivity. Each test signs in with the backend rule, starts the
 * activity (optionally with a leave request id extra, as a notification does) and steers the UI by
 * scrolling to text and tapping it. State is read straight from the activity's DriverViewModel.
 * The repository returned by sign-in is kept in a field, so tests can seed requests on the server
 * and check them there. openNewRequest comes before pickOneDay, because the calendar is opened
 * from the new-request form. Every wait idles the main looper and polls for up to 60 seconds.
 */
package pl.lorveno.kierowca.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.testing.StubBackendRule
import pl.lorveno.kierowca.testing.WorkHost

/** Leave requests end to end through MainActivity against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
class LeaveRequestsTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set once by signIn and reused. Tests that seed data call signIn before launch, and launch
     * then skips a second sign-in.
     */
    private lateinit var repository: DriverRepository

    @Test
    fun dayOffIsCheckedSentAndListedWithTheStubsBalance() = launch().use { app ->
        openNewRequest(app)
        // Read before anything is sent, so the balance after sending can be checked against it
        // minus one day.
        val availableBefore = DriverLeaveRequestUiRules.annualTotals(app.state().leaveSummary).availableMinutes
        // The first type offered (annual leave, whole days) is preselected.
        val day = pickOneDay(app)

        scrollTap("Sprawdź wniosek")
        // A non-null forecast marks the check as done; the summary then shows one day as 8 hours.
        await { app.state().leaveForecast != null }
        list().performScrollToNode(hasText("Podsumowanie wniosku"))
        compose.onNodeWithText("1 dzień · 8 godz.").assertExists()
        // LocalDate's toString gives the form that dateFrom is compared with here and in the
        // assertion after sending.
        assertTrue("nothing sent before the check", app.state().leaveRequests.none { it.dateFrom == "$day" })

        scrollTap("Wyślij wniosek")
        // Confirms the dialog that the send button opens.
        compose.onNodeWithText("Wyślij").performClick()
        await { app.state().screen == DriverScreen.LeaveRequestDetail }
        val sent = app.state().selectedLeaveRequest!!
        assertEquals("$day" to "pending", sent.dateFrom to sent.status)

        compose.onNodeWithContentDescription("Wstecz").performClick()
        await { app.state().screen == DriverScreen.LeaveRequests }
        // Subtracts one 8-hour day (480 minutes) from the balance read earlier. For example, 4800
        // available gives 4320, formatted with 480 minutes to a day.
        val expected = DriverLeaveRequestUiRules.formatQuantity(availableBefore - 480, "minutes", 480)
        await { hasTextOnScreen(expected) }
        // The request just sent is expected at the top of the list.
        assertEquals(sent.id, app.state().leaveRequests.first().id)
    }

    @Test
    fun changingTheTypeAfterTheCheckAsksForANewCheck() = launch().use { app ->
        openNewRequest(app)
        pickOneDay(app)
        scrollTap("Sprawdź wniosek")
        await { app.state().leaveForecast != null }

        // Switching the type after a check must clear the forecast, so the send button is gone
        // until a new check.
        scrollTap("Urlop bezpłatny")

        await { app.state().leaveRequestType == "UNPAID" }
        assertNull(app.state().leaveForecast)
        // Scrolls to the check button first, so that the missing send button is looked for in the
        // area where it would sit.
        list().performScrollToNode(hasText("Sprawdź wniosek"))
        assertTrue("no send without a check", !hasTextOnScreen("Wyślij wniosek"))
    }

    @Test
    fun missingRequiredFieldBlocksTheCheck() = launch().use { app ->
        openNewRequest(app)
        // This type has a required question. It is left empty so that the check must refuse it,
        // naming the field.
        scrollTap("Siła wyższa")
        await { app.state().leaveRequestType == "FORCE_MAJEURE" }
        pickOneDay(app)

        scrollTap("Sprawdź wniosek")

        await { hasTextOnScreen("Uzupełnij pole „Jaka pilna sprawa rodzinna wymaga Twojej obecności?”.") }
        assertNull(app.state().leaveForecast)
    }

    @Test
    fun decisionNotificationOpensAPendingRequestThatIsCancelled() {
        signIn()
        // Reads the server's list, so the stub must already hold a pending request; otherwise
        // first throws NoSuchElementException.
        val pending = runBlocking { repository.leaveRequests() }.first { it.status == "pending" }
        launch(pending.id).use { app ->
            await { app.state().screen == DriverScreen.LeaveRequestDetail && app.state().selectedLeaveRequest?.id == pending.id }

            scrollTap("Anuluj wniosek")
            compose.onNodeWithText("Tak, anuluj").performClick()

            await { app.state().selectedLeaveRequest?.status == "cancelled" }
            list().performScrollToNode(hasText("Anulowany"))
            // The cancellation is confirmed on the server as well as in the UI state.
            assertEquals("cancelled", runBlocking { repository.leaveRequest(pending.id) }.status)
        }
    }

    @Test
    fun requiredDocumentIsPickedAndUploaded() {
        signIn()
        // The request is created through the repository, so the test starts with a sickness
        // request whose document is still missing.
        val from = backend.stub.today.plusDays(60)
        val sick = runBlocking {
            repository.createLeaveRequest("$from", "${from.plusDays(1)}", "SICKNESS", "days", null, emptyMap(), UUID.randomUUID().toString(), null)
        }
        // The file's length is later compared with the size the server stored.
        val file = File(context.cacheDir, "zwolnienie.pdf").apply { writeText("%PDF-1.4 potwierdzenie") }
        launch(sick.id).use { app ->
            await { app.state().screen == DriverScreen.LeaveRequestDetail && app.state().selectedLeaveRequest?.id == sick.id }

            scrollTap("Dodaj dokument")
            app.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }

            // Waits until the upload has finished and the document is listed.
            await { !app.state().leaveDocumentUploading && app.state().leaveDocuments.isNotEmpty() }
            list().performScrollToNode(hasText("Zastąp dokument"))
            // An empty list of missing types shows that the upload met the request's requirement.
            assertEquals(emptyList<String>(), runBlocking { repository.leaveRequest(sick.id) }.missingDocumentTypes)
            assertEquals(file.length(), runBlocking { repository.leaveDocuments(sick.id) }.single().sizeBytes)
        }
    }

    private fun signIn() {
        // Skips the call when the field is already set, so a test that signs in and then calls
        // launch signs in only once.
        if (!::repository.isInitialized) repository = runBlocking { backend.signIn(context) }
    }

    /** A stored session; with a leave request id the app starts as a tapped leave-decision notification starts it. */
    private fun launch(leaveRequestId: String? = null): ActivityScenario<MainActivity> {
        signIn()
        WorkHost(context)
        if (leaveRequestId == null) return ActivityScenario.launch(MainActivity::class.java)
        // The extra makes the app open straight on that request's detail.
        return ActivityScenario.launch(
            Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_LEAVE_REQUEST_ID, leaveRequestId),
        )
    }

    /** The profile's entry card belongs to another screen; the list is opened as that card opens it. */
    private fun openNewRequest(app: ActivityScenario<MainActivity>) {
        await { app.state().screen == DriverScreen.Routes }
        // Calls the view model directly rather than tapping the profile card.
        app.onActivity { ViewModelProvider(it)[DriverViewModel::class.java].openLeaveRequests() }
        // A non-null leaveSummary means the balance has arrived; the first test reads it.
        await { app.state().screen == DriverScreen.LeaveRequests && app.state().leaveSummary != null }
        scrollTap("Nowy wniosek")
        await { app.state().screen == DriverScreen.AddLeaveRequest }
    }

    /** The next working day, free of the seeded requests, picked on the calendar. */
    private fun pickOneDay(app: ActivityScenario<MainActivity>): LocalDate {
        // Starts the day after the stub's today and skips Saturday and Sunday. If today is a
        // Friday, Monday is returned.
        val day = generateSequence(backend.stub.today.plusDays(1)) { it.plusDays(1) }
            .first { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }
        scrollTap("Wybierz termin w kalendarzu")
        // leaveCalendarLoadedUntil being set means the days are loaded, so the cell to tap exists.
        await { app.state().screen == DriverScreen.LeaveCalendar && app.state().leaveCalendarLoadedUntil != null }
        // The calendar's day cells are matched by a content description in this day.month.year
        // form.
        val label = day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        list().performScrollToNode(hasContentDescription(label))
        compose.onNodeWithContentDescription(label).performClick()
        compose.onNodeWithText("Dalej").performClick()
        await { app.state().screen == DriverScreen.AddLeaveRequest }
        return day
    }

    /**
     * The screen's single scrollable container. onNode fails if none or more than one is found.
     */
    private fun list() = compose.onNode(hasScrollToNodeAction())

    /**
     * Scrolls first, because lazy list items that are off screen are not composed and cannot be
     * found.
     */
    private fun scrollTap(text: String) {
        list().performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun hasTextOnScreen(text: String) =
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun await(condition: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun ActivityScenario<MainActivity>.state(): DriverUiState {
        // onActivity runs its block on the main thread before returning, so the lateinit is set
        // when it is read.
        lateinit var state: DriverUiState
        // ViewModelProvider keyed by the activity returns the same DriverViewModel the screen
        // uses.
        onActivity { state = ViewModelProvider(it)[DriverViewModel::class.java].state.value }
        return state
    }
}
