/*
 * Logs in through DriverRepository against the backend held by StubBackendRule. requestOtp makes
 * the stub issue a code and lastOtp reads it back. verifyOtp and then bootstrap run in that order,
 * because bootstrap needs the session that the login created. The second test shows a wrong code
 * surfacing as an exception whose mapped message is the invalid-OTP text.
 */
package pl.lorveno.kierowca.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pl.lorveno.kierowca.testing.StubBackendRule

/** The app's own repository logging in against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
class LoginAgainstBackendTest {
    @get:Rule val backend = StubBackendRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun textedCodeLogsInAndBootstrapListsTheDaysRoutes() = runBlocking {
        val stub = backend.stub
        val repository = DriverRepository(context)
        repository.requestOtp(stub.phoneNumber)

        val driver = repository.verifyOtp(stub.phoneNumber, stub.lastOtp()!!, "Telefon testowy")
        val bootstrap = repository.bootstrap(stub.today.toString())

        assertEquals(stub.driverId, driver.id)
        // Today's three seeded routes, in the order they start.
        assertEquals(listOf("R-203", "R-201", "R-202"), bootstrap.routes.today.map { it.id })
    }

    @Test
    fun wrongCodeFailsWithTheInvalidOtpMessage() = runBlocking {
        val stub = backend.stub
        val repository = DriverRepository(context)
        repository.requestOtp(stub.phoneNumber)
        // Adds one modulo a million and pads to six digits, so a six-digit code always becomes a
        // different one in the same format: 123456 gives 123457 and 999999 gives 000000.
        val wrongCode = "%06d".format((stub.lastOtp()!!.toInt() + 1) % 1_000_000)

        val error = runCatching { repository.verifyOtp(stub.phoneNumber, wrongCode, "Telefon testowy") }.exceptionOrNull()

        assertEquals(
            "Kod jest nieprawidłowy lub wygasł. Użyj kodu z najnowszego SMS-a.",
            error?.let { ApiErrorMapper.map(it).message },
        )
    }
}
