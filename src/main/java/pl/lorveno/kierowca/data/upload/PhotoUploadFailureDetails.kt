/*
 * Builds the multi-line Polish failure text stored for an upload, either from an ApiError or from
 * a local message. Each line has the form "label: value", and optional lines appear only when the
 * matching field is present and non-blank.
 */
package pl.lorveno.kierowca.data.upload

import pl.lorveno.kierowca.data.ApiError
import pl.lorveno.kierowca.data.ApiErrorKind

object PhotoUploadFailureDetails {
    private const val MAX_RESPONSE_CHARS = 1_200

    fun fromApiError(error: ApiError): String = buildString {
        // Every kind other than Network and Unknown gets the server label, including Auth and
        // Validation.
        val typeLabel = when (error.kind) {
            ApiErrorKind.Network -> "błąd komunikacji"
            ApiErrorKind.Server,
            ApiErrorKind.Auth,
            ApiErrorKind.Forbidden,
            ApiErrorKind.Conflict,
            ApiErrorKind.Validation,
            ApiErrorKind.RateLimited -> "błąd serwera"
            ApiErrorKind.Unknown -> "błąd aplikacji"
        }
        appendLine("Typ: $typeLabel")
        appendLine("Komunikat: ${error.message}")
        error.statusCode?.let { appendLine("HTTP: $it") }
        error.code?.takeIf { it.isNotBlank() }?.let { appendLine("Kod: $it") }
        // The body is cut to 1,200 characters with "..." added, so a 1,500-character body keeps
        // its first 1,200. The trim after buildString removes the trailing newline that appendLine
        // leaves when no body follows.
        error.responseBody
            ?.takeIf { it.isNotBlank() }
            ?.let {
                appendLine("Odpowiedź serwera:")
                append(it.take(MAX_RESPONSE_CHARS))
                if (it.length > MAX_RESPONSE_CHARS) append("...")
            }
    }.trim()

    /**
     * The last line uses append rather than appendLine, so no trailing newline needs trimming
     * here.
     */
    fun local(message: String): String =
        buildString {
            appendLine("Typ: błąd aplikacji")
            append("Komunikat: $message")
        }
}
