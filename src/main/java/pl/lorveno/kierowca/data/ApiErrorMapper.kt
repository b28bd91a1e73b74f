/*
 * Turns exceptions and HTTP error responses into ApiError values with Polish user messages. An
 * HttpException has its raw error body read, and mapHttpStatus regex-extracts code, message and
 * retryable from it. mapProblem then picks the kind, message and retry flag from the status code
 * and those fields.
 */
package pl.lorveno.kierowca.data

import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

object ApiErrorMapper {

    /**
     * False only for Network kinds, so connectivity failures (any IOException) are not reported.
     */
    fun shouldReportNonFatal(throwable: Throwable): Boolean {
        return map(throwable).kind != ApiErrorKind.Network
    }

    fun map(throwable: Throwable): ApiError {
        // UnknownHostException is an IOException, so it must be checked first to get its own
        // message.
        return when (throwable) {
            is UnknownHostException -> ApiError(
                kind = ApiErrorKind.Network,
                message = "Brak internetu lub połączenia z serwerem. Sprawdź zasięg i spróbuj ponownie.",
                retryable = true
            )

            is IOException -> ApiError(
                kind = ApiErrorKind.Network,
                message = "Nie udało się połączyć z serwerem. Operacja nie została potwierdzona.",
                retryable = true
            )

            is HttpException -> mapHttpException(throwable)

            else -> ApiError(
                kind = ApiErrorKind.Unknown,
                message = throwable.message ?: "Wystąpił błąd. Operacja nie została potwierdzona.",
                retryable = false
            )
        }
    }

    fun mapHttpStatus(statusCode: Int, responseBody: String?): ApiError {
        // Scans raw text with regexes instead of parsing JSON; the first match wins, and reason is
        // used only when no code field is found. A value is cut at its first quote character.
        val code = responseBody?.let { body ->
            Regex("\"code\"\\s*:\\s*\"([^\"]+)\"")
                .find(body)
                ?.groupValues
                ?.getOrNull(1)
                ?: Regex("\"reason\"\\s*:\\s*\"([^\"]+)\"")
                    .find(body)
                    ?.groupValues
                    ?.getOrNull(1)
        }
        val message = responseBody?.let { body ->
            Regex("\"message\"\\s*:\\s*\"([^\"]+)\"")
                .find(body)
                ?.groupValues
                ?.getOrNull(1)
        }
        // Null when the field is absent, leaving mapProblem to pick the default.
        val retryable = responseBody?.let { body ->
            Regex("\"retryable\"\\s*:\\s*(true|false)")
                .find(body)
                ?.groupValues
                ?.getOrNull(1)
                ?.toBooleanStrictOrNull()
        }
        return mapProblem(statusCode = statusCode, code = code, message = message, retryable = retryable, responseBody = responseBody)
    }

    fun mapProblem(statusCode: Int, code: String?, message: String?, retryable: Boolean?, responseBody: String? = null): ApiError {
        val kind = when (statusCode) {
            401 -> ApiErrorKind.Auth
            403 -> ApiErrorKind.Forbidden
            409 -> ApiErrorKind.Conflict
            422, 400 -> ApiErrorKind.Validation
            429 -> ApiErrorKind.RateLimited
            in 500..599 -> ApiErrorKind.Server
            else -> ApiErrorKind.Unknown
        }

        // The first matching branch wins. INVALID_OTP and rate limiting override any server
        // message; otherwise a non-blank server message is used. For example, a 401 with message
        // "X" gives "X", not the session-expired text.
        val safeMessage = when {
            code == "INVALID_OTP" -> "Kod jest nieprawidłowy lub wygasł. Użyj kodu z najnowszego SMS-a."
            kind == ApiErrorKind.RateLimited -> "Za dużo prób. Odczekaj chwilę i spróbuj ponownie."
            message.isNullOrBlank().not() -> message.orEmpty()
            kind == ApiErrorKind.Auth -> "Sesja wygasła. Zaloguj się ponownie."
            kind == ApiErrorKind.Forbidden -> "Brak uprawnień do tej operacji."
            kind == ApiErrorKind.Validation -> "Serwer odrzucił operację. Nie została zapisana."
            kind == ApiErrorKind.Conflict -> "Operacja jest w konflikcie z aktualnym stanem danych."
            kind == ApiErrorKind.Server -> "Serwer nie potwierdził operacji. Aplikacja spróbuje ponownie."
            kind == ApiErrorKind.Network -> "Nie udało się połączyć z serwerem. Operacja nie została potwierdzona."
            else -> "Wystąpił błąd. Operacja nie została potwierdzona."
        }

        // The server's retryable flag wins; otherwise only 429 and 5xx are retryable. For example,
        // 503 without a flag gives true, and 404 gives false.
        return ApiError(
            kind = kind,
            code = code,
            message = safeMessage,
            retryable = retryable ?: (kind == ApiErrorKind.RateLimited || statusCode in 500..599),
            statusCode = statusCode,
            responseBody = responseBody
        )
    }

    private fun mapHttpException(exception: HttpException): ApiError {
        // Buffers the whole body before cloning; any read failure yields null, so mapping uses the
        // status code alone.
        val responseBody = runCatching {
            exception.response()
                ?.errorBody()
                ?.source()
                ?.let { source ->
                    // Read from a clone of the buffer so the error body itself is left unconsumed.
                    source.request(Long.MAX_VALUE)
                    source.buffer.clone().readUtf8()
                }
        }.getOrNull()
        return mapHttpStatus(exception.code(), responseBody)
    }
}

/**
 * Call in catch blocks before handling the error so coroutine cancellation propagates instead of
 * being treated as a failure.
 */
fun Throwable.rethrowIfCancellation() {
    if (this is CancellationException) {
        throw this
    }
}
