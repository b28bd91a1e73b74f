/*
 * Opens a signed-in driver's profile and checks its settings: new-route notifications turned off
 * and then on again with Android's permission denied, a theme change, copying the diagnostics
 * report, and logout with a photo still queued. openProfile runs first in each test, because it
 * launches the activity and sets the scenario that state() reads. click waits for its text,
 * scrolls to it where it can, then taps.
 */
package pl.lorveno.kierowca.ui

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.data.PhotoUploadMetadata
import pl.lorveno.kierowca.data.upload.DriverDatabase
import pl.lorveno.kierowca.data.upload.PhotoUploadOutbox
import pl.lorveno.kierowca.testing.StubBackendRule
import pl.lorveno.kierowca.testing.WorkHost
import pl.lorveno.kierowca.ui.theme.AppThemeMode
import pl.lorveno.kierowca.ui.theme.TppColors

/** The profile, diagnostics and logout of a signed-in driver, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ProfileScreenTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * state() throws until openProfile has launched the activity and set this field.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun state(): DriverUiState {
        var state: DriverUiState? = null
        scenario.onActivity { state = ViewModelProvider(it)[DriverViewModel::class.java].state.value }
        // onActivity runs its block synchronously, so the value has been set by this point.
        return state!!
    }

    private fun settle(condition: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun click(text: String) {
        settle { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onNodeWithText(text)
        // performScrollTo throws for a node outside a scrolling parent; runCatching ignores that.
        runCatching { node.performScrollTo() } // only where it sits in a scrolling list
        node.performClick()
    }

    /** Signed in, on the routes; the profile opens as the routes screen's "Profil" tab opens it. */
    private fun openProfile() {
        WorkHost(context)
        runBlocking { backend.signIn(context) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits until notifyNewRoutes reads true, the starting value that the first test switches
        // off.
        settle { state().screen == DriverScreen.Routes && state().notifyNewRoutes }
        // Opens the profile through the view model rather than the tab.
        scenario.onActivity { ViewModelProvider(it)[DriverViewModel::class.java].openProfile() }
        settle { compose.onAllNodes(hasText("Ustawienia")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun newRouteNotificationsOffIsStoredAndOnAgainNeedsAndroidsPermission() {
        openProfile()
        click("Powiadomienia o nowych kursach")
        // The switch follows the stored value; its message may already be gone, cleared by the refresh
        // that the server's sync hint of this change starts.
        settle { !backend.stub.notifyNewRoutes && !state().notifyNewRoutes }

        // On again: Android 13+ asks first, and a refusal keeps the server setting off.
        click("Powiadomienia o nowych kursach")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // Answers with a denial, as if the driver refused.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // After the denial the app offers Android's settings. The server value and the state must
        // still be off afterwards.
        click("Włącz powiadomienia w ustawieniach Androida")
        assertFalse(backend.stub.notifyNewRoutes)
        assertFalse(state().notifyNewRoutes)
    }

    @Test
    fun chosenThemeAppliesAtOnce() {
        openProfile()
        // Choosing "Klasyczny" must set the theme mode to AppThemeMode.Current.
        click("Klasyczny")
        settle { state().themeMode == AppThemeMode.Current }
        // Lets the recomposition that sets the window's bar colour finish before the colour is
        // read.
        compose.waitForIdle()
        scenario.onActivity { assertEquals(TppColors.Surface.toArgb(), it.window.statusBarColor) }
    }

    @Test
    fun diagnosticsReportNamingTheServerGoesToTheClipboard() {
        openProfile()
        click("Diagnostyka")
        click("Kopiuj raport")
        settle { compose.onAllNodes(hasText("Skopiowano")).fetchSemanticsNodes().isNotEmpty() }
        val report = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The report is passed as the message, so a failure shows the whole text.
        assertTrue(report, report.contains("API: ${backend.stub.apiBaseUrl}"))
    }

    @Test
    fun logoutWithAQueuedPhotoWarnsThenDeletesItAndEndsTheSession() {
        val picture = Uri.fromFile(File(context.cacheDir, "ladunek.jpg").apply { writeBytes("jpeg".toByteArray()) })
        openProfile()
        // Queued directly after the activity starts, so logout finds one unsent photo.
        runBlocking { PhotoUploadOutbox(context).enqueue("R-201", picture, "camera", PhotoUploadMetadata(), stage = "loading") }
        click("Wyloguj")
        // A substring match is used because the warning goes on after the count.
        settle { compose.onAllNodes(hasText("W telefonie czeka 1 niewysłanych", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        click("Wyloguj i usuń")
        settle { state().screen == DriverScreen.Phone }
        // Logging out must empty the local upload records as well as closing the server session.
        assertTrue(runBlocking { DriverDatabase.get(context).photoUploadDao().allRecords() }.isEmpty())
        assertEquals(0, backend.stub.openSessions)
    }
}
