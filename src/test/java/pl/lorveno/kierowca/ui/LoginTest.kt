/*
 * Covers how MainActivity starts and signs in. The cases are the stub's number entered without its
 * +48 prefix, the texted code typed or delivered through the SMS consent flow, a refused empty
 * number, and two starts with a stored session where the server either hangs or is closed. The
 * stub records the last code it sent, and tests use it both as the right answer and to derive a
 * wrong one. The cached-session tests first sign in and run a bootstrap through
 * DriverSyncRepository, then launch and compare the routes shown with the cached ids.
 */
package pl.lorveno.kierowca.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.data.api.ApiFactory
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.testing.StubBackendRule
import pl.lorveno.kierowca.testing.WorkHost

/** App start and login, end to end through MainActivity against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun textedCodeLogsInToTheRoutes() = launch().use { app ->
        sendCode(app, backend.stub.phoneNumber.removePrefix("+48"))

        // A complete code submits by itself.
        compose.onNode(hasSetTextAction() and hasText("Kod z SMS-a")).performTextInput(backend.stub.lastOtp()!!)

        await { app.state().screen == DriverScreen.Routes }
        // Reaching the routes with the stub's driver id shows that the typed code was accepted.
        assertEquals(backend.stub.driverId, app.state().driver?.id)
    }

    @Test
    fun wrongCodeShowsTheAppsMessage() = launch().use { app ->
        sendCode(app, backend.stub.phoneNumber.removePrefix("+48"))
        // Adds one and wraps at a million, padded to six digits: 123456 becomes 123457, and 999999
        // becomes 000000.
        val wrongCode = "%06d".format((backend.stub.lastOtp()!!.toInt() + 1) % 1_000_000)

        compose.onNode(hasSetTextAction() and hasText("Kod z SMS-a")).performTextInput(wrongCode)

        await { hasTextOnScreen("Kod jest nieprawidłowy lub wygasł. Użyj kodu z najnowszego SMS-a.") }
        // After a refused code the app stays on the code screen.
        assertEquals(DriverScreen.Otp, app.state().screen)
    }

    @Test
    fun emptyPhoneNumberIsRefused() = launch().use { app ->
        await { app.state().screen == DriverScreen.Phone }

        // Tapped with the number field left empty.
        compose.onNodeWithText("Wyślij kod SMS").performClick()

        // An empty number gets this message.
        await { hasTextOnScreen("Ten numer telefonu nie jest przypisany do żadnego kierowcy.") }
        assertEquals(DriverScreen.Phone, app.state().screen)
        assertNull("no SMS was sent", backend.stub.lastOtp())
    }

    @Test
    fun smsConsentBroadcastFillsAndSubmitsTheCode() = launch().use { app ->
        sendCode(app, backend.stub.phoneNumber.removePrefix("+48"))

        // Play services: a matching SMS arrived, here is the consent screen to start.
        val consent = Intent("com.google.android.gms.auth.api.phone.USER_CONSENT").setPackage("com.google.android.gms")
        // Sent with SmsRetriever's permission, so it reaches the receiver that the Otp screen
        // registered. sendCode waits for that screen first.
        context.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent),
            SmsRetriever.SEND_PERMISSION,
        )
        // Runs the receiver, so the consent activity has been started before the shadow is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The driver allows it, and the consent screen returns the SMS.
        app.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // The app must start the exact consent intent it was handed.
            assertEquals(consent.action, started.intent.action)
            shadowOf(activity).receiveResult(
                started.intent,
                Activity.RESULT_OK,
                Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Twój kod logowania: ${backend.stub.lastOtp()}. Nie podawaj go nikomu."),
            )
        }

        await { app.state().screen == DriverScreen.Routes }
        // otpCode equal to the stub's code shows that the digits were taken from the message.
        assertEquals(backend.stub.lastOtp(), app.state().otpCode)
    }

    @Test
    fun storedSessionWithAServerThatNeverAnswersOffersTheOfflineStart() {
        val routesInCache = signInAndCacheToday()
        // Connections are taken into the backlog and never answered.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { hanging ->
            System.setProperty(ApiFactory.BASE_URL_PROPERTY, "http://127.0.0.1:${hanging.localPort}/api/")
            launch().use { app ->
                assertEquals(DriverScreen.Initializing, app.state().screen)

                // The offline choice is offered while the start is still waiting on the server.
                await { hasTextOnScreen("Użyj danych offline teraz") }
                compose.onNodeWithText("Użyj danych offline teraz").performClick()

                await { app.state().screen == DriverScreen.Routes }
                // isStale marks routes served from the cache.
                assertTrue(app.state().isStale)
                assertEquals(routesInCache, app.state().routes.map { it.id })
            }
        }
    }

    @Test
    fun storedSessionWithTheServerGoneStartsFromTheCache() {
        val routesInCache = signInAndCacheToday()
        // With the stub closed, connections fail at once instead of hanging, and the app reaches
        // the cached routes without offering the choice.
        backend.stub.close()

        launch().use { app ->
            await { app.state().screen == DriverScreen.Routes }
            assertTrue(app.state().isStale)
            assertEquals(routesInCache, app.state().routes.map { it.id })
        }
    }

    /** A stored session and today's bootstrap in the cache, as an earlier run of the app leaves them. */
    private fun signInAndCacheToday(): List<String> = runBlocking {
        // signIn returns the session the sync repository works with. The bootstrap for the stub's
        // today fills the cache, and its route ids are returned.
        val sync = DriverSyncRepository(context, backend.signIn(context))
        sync.bootstrap(backend.stub.today.toString()).value.routes.today.map { it.id }
    }

    private fun launch(): ActivityScenario<MainActivity> {
        WorkHost(context)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun sendCode(app: ActivityScenario<MainActivity>, digits: String) {
        await { app.state().screen == DriverScreen.Phone }
        compose.onNode(hasSetTextAction() and hasText("Numer telefonu")).performTextInput(digits)
        compose.onNodeWithText("Wyślij kod SMS").performClick()
        // Reaching Otp means the stub has sent a code, which tests then read with lastOtp.
        await { app.state().screen == DriverScreen.Otp }
        // The Otp screen composed, so its SMS consent listener is registered.
        await { hasTextOnScreen("Kod z SMS-a") }
    }

    private fun hasTextOnScreen(text: String) =
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun await(condition: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun ActivityScenario<MainActivity>.state(): DriverUiState {
        lateinit var state: DriverUiState
        // onActivity runs synchronously on the main thread, so state is assigned before it is
        // returned.
        onActivity { state = ViewModelProvider(it)[DriverViewModel::class.java].state.value }
        return state
    }
}
