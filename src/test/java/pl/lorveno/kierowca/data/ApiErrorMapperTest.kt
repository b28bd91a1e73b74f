/*
 * Checks how ApiErrorMapper turns a thrown exception into an error carrying a kind, a server code,
 * a Polish message for the driver, the HTTP status and a retryable flag. It also checks which
 * failures shouldReportNonFatal passes on. Each test feeds the mapper either a retrofit
 * HttpException built by the http helper or a plain JVM exception, then asserts on the mapped
 * fields.
 */
package pl.lorveno.kierowca.data

import java.io.IOException
import java.net.UnknownHostException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class ApiErrorMapperTest {
    /**
     * Builds an error Response with the given status and JSON body, so the mapper sees both; an
     * empty string gives a body with no fields at all.
     */
    private fun http(status: Int, body: String) =
        HttpException(Response.error<Any>(status, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun connectivityFailuresAreRetryableNetworkErrorsNotReported() {
        val offline = ApiErrorMapper.map(UnknownHostException("api"))
        assertEquals(ApiErrorKind.Network, offline.kind)
        assertEquals("Brak internetu lub połączenia z serwerem. Sprawdź zasięg i spróbuj ponownie.", offline.message)
        assertTrue(offline.retryable)
        // A plain IOException gets a different message from the unknown-host case, yet neither is
        // reported, while an HTTP 500 is.
        assertEquals("Nie udało się połączyć z serwerem. Operacja nie została potwierdzona.", ApiErrorMapper.map(IOException("reset")).message)
        assertFalse(ApiErrorMapper.shouldReportNonFatal(IOException("reset")))
        assertTrue(ApiErrorMapper.shouldReportNonFatal(http(500, "")))
    }

    @Test
    fun httpErrorsGetKindCodeAndPolishMessageFromStatusAndBody() {
        val otp = ApiErrorMapper.map(http(422, """{"code":"INVALID_OTP","message":"Invalid code"}"""))
        assertEquals(ApiErrorKind.Validation, otp.kind)
        assertEquals("INVALID_OTP", otp.code)
        assertEquals("Kod jest nieprawidłowy lub wygasł. Użyj kodu z najnowszego SMS-a.", otp.message)
        assertEquals(422, otp.statusCode)

        // The code here comes from "reason" rather than "code", and for a conflict the server's
        // own message is kept instead of a fixed text.
        val conflict = ApiErrorMapper.map(http(409, """{"reason":"ROUTE_CHANGED","message":"Kurs został zmieniony."}"""))
        assertEquals(ApiErrorKind.Conflict, conflict.kind)
        assertEquals("ROUTE_CHANGED", conflict.code)
        assertEquals("Kurs został zmieniony.", conflict.message)
        assertFalse(conflict.retryable)

        val limited = ApiErrorMapper.map(http(429, """{"message":"slow down"}"""))
        assertEquals("Za dużo prób. Odczekaj chwilę i spróbuj ponownie.", limited.message)
        assertTrue(limited.retryable)

        assertEquals("Sesja wygasła. Zaloguj się ponownie.", ApiErrorMapper.map(http(401, "{}")).message)
        // The 503 status on its own would count as retryable; the body's retryable false is what
        // turns it off.
        val server = ApiErrorMapper.map(http(503, """{"retryable":false}"""))
        assertEquals(ApiErrorKind.Server, server.kind)
        assertEquals("Serwer nie potwierdził operacji. Aplikacja spróbuje ponownie.", server.message)
        assertFalse("the server's flag wins over the status", server.retryable)
        // A status with no dedicated case, such as 404 with an empty body, falls through to
        // Unknown.
        assertEquals(ApiErrorKind.Unknown, ApiErrorMapper.map(http(404, "")).kind)
    }

    @Test
    fun otherFailuresKeepTheirMessage() {
        val error = ApiErrorMapper.map(IllegalStateException("Brak aktywnej sesji."))
        assertEquals(ApiErrorKind.Unknown, error.kind)
        assertEquals("Brak aktywnej sesji.", error.message)
        // An exception without a message gets the generic fallback text instead.
        assertEquals("Wystąpił błąd. Operacja nie została potwierdzona.", ApiErrorMapper.map(RuntimeException()).message)
    }
}
