/*
 * Drives MainActivity through the app update path: a signed-in session makes the server's newest
 * build appear as a banner, and then the test plays the Play Store's side while tapping the
 * banner's buttons. The PlayStore shadow replaces AppUpdateManagerFactory.create, so every manager
 * the app asks for is a new FakeAppUpdateManager kept in PlayStore.fake. The test reads that field
 * only after the banner shows. Each wait idles the main looper and then polls its condition.
 */
package pl.lorveno.kierowca.ui

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.testing.StubBackendRule
import pl.lorveno.kierowca.testing.WorkHost

/**
 * The server's update banner and the Play in-app update flow. MainActivity's controller asks
 * AppUpdateManagerFactory for its manager; the shadow below hands it the app-update library's own
 * FakeAppUpdateManager, which plays the Play Store's part.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [AppUpdateTest.PlayStore::class], instrumentedPackages = ["com.google.android.play.core.appupdate"])
class AppUpdateTest {
    @Implements(AppUpdateManagerFactory::class)
    class PlayStore {
        companion object {
            /**
             * Set by create. As a lateinit, reading it before the app has asked for a manager
             * throws UninitializedPropertyAccessException.
             */
            lateinit var fake: FakeAppUpdateManager

            @Implementation @JvmStatic
            fun create(context: Context): AppUpdateManager = FakeAppUpdateManager(context).also { fake = it }
        }
    }

    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun serverOfferShowsTheBannerAndPlayDownloadsAndInstallsTheUpdate() {
        runBlocking { backend.signIn(context) }
        WorkHost(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The app says it is 1.0.80; the stub's newest build is 1.0.82.
            await { hasTextOnScreen("Dostępna aktualizacja 1.0.82") }
            val play = PlayStore.fake
            // The fake offers no update until this call. 135 is the available version code the
            // fake reports.
            play.setUpdateAvailable(135)

            // Tapping the banner's button must make the app start the flow, which brings up the
            // fake's confirmation dialog.
            compose.onNodeWithText("Aktualizuj").performClick()
            await { play.isConfirmationDialogVisible }
            // The fake moves its install state one step per call, so accept, start and complete
            // run in this order after the dialog.
            play.userAcceptsUpdate()
            play.downloadStarts()
            play.downloadCompletes()

            // Once the download completes, the app must switch the banner to its install prompt.
            await { hasTextOnScreen("Aktualizacja pobrana") }
            compose.onNodeWithText("Zainstaluj").performClick()
            await { play.isInstallSplashScreenVisible }
        }
    }

    private fun hasTextOnScreen(text: String) =
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Idles the main looper before each check so that posted UI and listener work has run.
     * waitUntil fails after 60 seconds.
     */
    private fun await(condition: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
}
